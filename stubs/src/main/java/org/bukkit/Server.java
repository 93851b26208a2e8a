/*
 * In-memory server that keeps online players in join order, operators by lowercased name and
 * plugin.yml permission defaults. Bukkit's Server is an interface, not this final class, and
 * connect, disconnect, op and print are host methods with no Bukkit counterpart.
 */
package org.bukkit;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Stand-in for a Bukkit server: an in-memory server with the online players, one main scoreboard,
 * the plug-in manager, the scheduler, the operators and the permission defaults of plugin.yml.
 */
public final class Server {
    private final Path folder;
    private final PrintStream out;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    /** The folder holds plugins/; messages to players print to out. */
    public Server(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Path getFolder() {
        return folder;
    }

    public void connect(Player player) {
        if (players.containsKey(player.getUniqueId()) || getPlayerExact(player.getName()) != null) {
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        players.put(player.getUniqueId(), player);
    }

    public void disconnect(Player player) {
        players.remove(player.getUniqueId());
    }

    public void op(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
    }

    /** A plugin.yml default: true, false, op or not op. */
    public void setPermissionDefault(String permission, String value) {
        permissionDefaults.put(permission, value.toLowerCase(Locale.ROOT));
    }

    public boolean hasPermission(Player player, String permission) {
        boolean op = operators.contains(player.getName().toLowerCase(Locale.ROOT));
        // A permission with no default counts as op-only, as in Bukkit; only operator status and
        // this default decide the answer.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    public void print(String line) {
        out.println(line);
    }
}
