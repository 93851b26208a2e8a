/*
 * Plug-in base whose server, name, logger, data folder and commands stay null until the host calls
 * init. Unlike Bukkit, getConfig sets no defaults from the bundled config.yml, so only keys in the
 * data folder's file are present.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's JavaPlugin: the members Leaf calls, set up by the stand-in host. */
public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private String name;
    private Logger logger;
    private Path dataFolder;
    private FileConfiguration config;

    /** Called by the host before onEnable, with plugin.yml's name and commands. */
    public final void init(Server server, String name, Collection<String> commandNames) {
        this.server = server;
        this.name = name;
        this.logger = Logger.getLogger(name);
        this.dataFolder = server.getFolder().resolve("plugins").resolve(name);
        commandNames.forEach(command -> commands.put(command, new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return name;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder.toFile();
    }

    public PluginCommand getCommand(String command) {
        return commands.get(command);
    }

    /** Copies the bundled config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (bundled == null) {
                throw new IllegalArgumentException("The bundled config.yml cannot be found");
            }
            Files.createDirectories(dataFolder);
            Files.copy(bundled, file);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + file, exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = FileConfiguration.load(dataFolder.resolve("config.yml"));
            } catch (IOException | RuntimeException exception) {
                logger.log(Level.SEVERE, "Cannot load config.yml", exception);
                config = new FileConfiguration();
            }
        }
        return config;
    }
}
