/*
 * Serves as the Bukkit entry point. On enable it writes the default config if absent, builds
 * settings from the config's top-level values, opens the state.yml repository, assembles the
 * LeafRuntime, and registers the command and listener. A construction failure disables the plugin
 * before the periodic save task is scheduled. Player state is saved every 600 ticks and again on
 * disable, after runtime.removePresentation has run for each online player.
 */
package games.dmg.leaf;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Bukkit lifecycle boundary that wires configuration, persistence, commands, and events. */
public final class LeafPlugin extends JavaPlugin {
    private LeafSettingsProvider settingsProvider;
    private LeafStateManager stateManager;
    private LeafRuntime runtime;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            // false reads only the top-level keys of config.yml.
            Map<String, Object> values = getConfig().getValues(false);
            settingsProvider = new LeafSettingsProvider(LeafSettings.from(values));
            stateManager = new LeafStateManager(new YamlLeafStateRepository(
                    getDataFolder().toPath().resolve("state.yml")));
            runtime = new LeafRuntime(
                    getServer(),
                    settingsProvider,
                    stateManager,
                    new LeafProtection(),
                    new LeafIdentity(getServer(), getLogger()),
                    this::persistRuntimeSettings
            );
            registerRuntime();
        } catch (IllegalArgumentException | IOException exception) {
            // Disabling and returning skips the save-task scheduling below.
            getLogger().log(Level.SEVERE, "Could not initialize Leaf", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // The first run comes 600 ticks after enable and then every 600 ticks, which is 30 seconds
        // at 20 ticks per second.
        getServer().getScheduler().runTaskTimer(this, this::saveState, 600L, 600L);
        getLogger().info("Leaf enabled.");
    }

    @Override
    public void onDisable() {
        // runtime is null when enable failed before it was built.
        if (runtime != null) {
            for (Player player : getServer().getOnlinePlayers()) {
                runtime.removePresentation(player);
            }
        }
        // Runs after presentation removal and does nothing if the state manager was never created.
        saveState();
    }

    private void registerRuntime() {
        LeafCommand leafCommand = new LeafCommand(runtime);
        PluginCommand command = getCommand("leaf");
        if (command == null) {
            throw new IllegalStateException("Leaf command is missing from plugin.yml");
        }
        command.setExecutor(leafCommand);
        command.setTabCompleter(leafCommand);
        LeafListener listener = new LeafListener(runtime, Clock.systemUTC(), getLogger());
        getServer().getPluginManager().registerEvents(listener, this);
        // Players already online, for example after a plugin reload, are reconciled now, since
        // they will not fire a join event.
        for (Player player : getServer().getOnlinePlayers()) {
            runtime.reconcile(player);
        }
    }

    /**
     * Package-private accessors for code in the same package.
     */
    LeafSettingsProvider settingsProvider() {
        return settingsProvider;
    }

    LeafStateManager stateManager() {
        return stateManager;
    }

    /**
     * Writes the three runtime-editable keys back to config.yml so command changes survive a
     * restart. A failed write throws, so the runtime keeps the old settings and reports the failure.
     */
    void persistRuntimeSettings(LeafSettings settings) throws IOException {
        getConfig().set("enabled", settings.enabled());
        getConfig().set("resistance-level", settings.resistanceLevel());
        getConfig().set("strength-level", settings.strengthLevel());
        // Written into the data folder, the same file saveDefaultConfig created.
        getConfig().save(new File(getDataFolder(), "config.yml"));
    }

    private void saveState() {
        // Null when enable failed before the manager was constructed.
        if (stateManager == null) {
            return;
        }
        try {
            stateManager.saveIfDirty();
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save Leaf player state", exception);
        }
    }
}
