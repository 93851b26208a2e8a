package games.dmg.standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server's console: loads the plug-in that plugin.yml on the class path
 * names into the stand-in Server, then runs console lines (listed in the README) until stop.
 */
public final class ConsoleHost {
    private final Server server;
    private final JavaPlugin plugin;
    private final CommandSender console;

    public ConsoleHost(Path folder, PrintStream out) throws IOException, ReflectiveOperationException {
        this.server = new Server(folder, out);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print("[console] " + message);
            }

            @Override
            public boolean hasPermission(String name) {
                // Every permission is granted here. Bukkit's console is an operator but is still
                // refused any permission whose default is false.
                return true;
            }
        };
        Map<String, Object> description;
        try (Reader reader = new InputStreamReader(
                ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = new Yaml().load(reader);
        }
        Map<String, Object> permissions = map(description.get("permissions"));
        permissions.forEach((permission, values) -> server.setPermissionDefault(permission,
                String.valueOf(map(values).getOrDefault("default", "op"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, (String) description.get("name"), map(description.get("commands")).keySet());
    }

    public static void main(String[] arguments) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleHost host = new ConsoleHost(Path.of("").toAbsolutePath(),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        host.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && host.run(line); line = input.readLine()) {
            // Each line has run.
        }
        host.stop();
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public void start() {
        server.getPluginManager().enablePlugin(plugin);
    }

    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
    }

    /** Runs one console line; false after stop. */
    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> join(words[1], words.length > 2 ? UUID.fromString(words[2])
                        : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
                case "quit" -> {
                    Player player = player(words[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    server.disconnect(player);
                }
                case "op" -> server.op(words[1]);
                case "tab" -> command(sender(words[1]), commandText(line), true);
                case "hit" -> server.getPluginManager().callEvent(
                        new EntityDamageByEntityEvent(player(words[1]), player(words[2])));
                case "show" -> show(player(words[1]));
                case "tick" -> server.getScheduler().tick(Long.parseLong(words[1]));
                default -> {
                    String text = commandText(line).strip();
                    command(words[0].startsWith("/") ? console : player(words[0]), text, false);
                }
            }
        } catch (RuntimeException exception) {
            server.print("[host] " + exception);
        }
        return true;
    }

    private void join(String name, UUID id) {
        Player player = new Player(server, id, name);
        server.connect(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private static String commandText(String line) {
        int slash = line.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Unknown console line: " + line);
        }
        return line.substring(slash);
    }

    /** A trailing space in the command completes an empty word. */
    private void command(CommandSender sender, String text, boolean complete) {
        String[] words = text.substring(1).split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: /" + words[0]);
        }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        if (complete) {
            server.print("[tab] " + String.join(", ", command.tabComplete(sender, words[0], arguments)));
        } else {
            command.execute(sender, words[0], arguments);
        }
    }

    private void show(Player player) {
        Team team = server.getScoreboardManager().getMainScoreboard().getEntryTeam(player.getName());
        server.print("[show] " + player.getName() + ": display name '" + player.getDisplayName()
                + "', list name '" + player.getPlayerListName() + "', team "
                + (team == null ? "none" : team.getName() + " with prefix '" + team.getPrefix() + "'")
                + ", effects " + player.getActivePotionEffects().stream()
                .map(effect -> effect.type() + " amplifier " + effect.amplifier() + " duration " + effect.duration())
                .toList());
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value == null ? Map.of() : (Map<String, Object>) value;
    }
}
