/*
 * Sends events to @EventHandler methods in registration order, matched by parameter type, with no
 * priorities or cancellation. Unlike Bukkit, registerEvents accepts a plug-in that is not enabled;
 * its handlers are kept and skipped until it is.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's PluginManager: enables and disables plug-ins and passes them events. */
public final class PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private final List<Handler> handlers = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();

    /** A plug-in whose onEnable throws is logged and disabled, as a server does. */
    public void enablePlugin(JavaPlugin plugin) {
        enabled.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable once; the plug-in gets no more events. */
    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Calls each enabled plug-in's handlers whose parameter type takes the event. */
    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (enabled.contains(handler.plugin()) && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.plugin().getName(), exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }
}
