/*
 * Handles the /leaf command and its tab completion. onCommand lowercases the first word and routes
 * it to one of two branches. The player branch (on, off, status) needs a Player sender with
 * leaf.use. The admin branch needs leaf.admin and then splits by subcommand. Handlers report bad
 * input by throwing IllegalArgumentException, which onCommand catches together with runtime
 * IOExceptions and turns into one chat line. State changes and lookups all go through the shared
 * LeafRuntime, and its Change result picks between "changed to" and "was already" wording.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Parses Leaf commands, applies role-specific permissions, and reports outcomes. */
public final class LeafCommand implements TabExecutor {
    /**
     * Root words grouped by the permission they need. onCommand and onTabComplete both route on
     * membership in these two lists, so a new root must be added here and to the matching switch.
     */
    private static final List<String> PLAYER_COMMANDS = List.of("on", "off", "status");
    private static final List<String> ADMIN_COMMANDS =
            List.of("enabled", "effect", "strength", "player");
    private static final List<String> ON_OFF = List.of("on", "off");
    private static final List<String> EFFECTS = List.of("resistance", "strength");
    /**
     * Used only for suggestions; parseLevel itself accepts any integer text.
     */
    private static final List<String> LEVELS = List.of("1", "2", "3", "4", "5");
    /**
     * Words that may follow /leaf player <target>. Only enabled and locked take a fourth on/off
     * word.
     */
    private static final List<String> PLAYER_PROPERTIES = List.of("status", "enabled", "locked");
    private final LeafRuntime runtime;

    public LeafCommand(LeafRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] arguments
    ) {
        // A bare /leaf shows usage and still returns true, so Bukkit does not also print its own
        // usage text.
        if (arguments.length == 0) {
            sendUsage(sender);
            return true;
        }
        // Locale.ROOT keeps matching independent of the server's default locale.
        String action = arguments[0].toLowerCase(Locale.ROOT);
        try {
            if (PLAYER_COMMANDS.contains(action)) {
                executePlayer(sender, action, arguments);
            } else if (ADMIN_COMMANDS.contains(action)) {
                executeAdmin(sender, action, arguments);
            } else {
                sendUsage(sender);
            }
        } catch (IOException | IllegalArgumentException exception) {
            // Every handler failure ends here, and the exception message becomes the reason text.
            // This is why handlers throw lowercase fragments or full usage strings.
            sender.sendMessage("Leaf request failed: "
                    + exception.getMessage()
                    + ". No partial change was applied.");
        }
        // Returns true even on failure, because the error has already been sent in chat.
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] arguments
    ) {
        // For the first word, only roots the sender may run are offered. A sender with leaf.use
        // but not leaf.admin typing "s" gets [status], not strength.
        if (arguments.length == 1) {
            ArrayList<String> roots = new ArrayList<>();
            if (sender.hasPermission("leaf.use")) {
                roots.addAll(PLAYER_COMMANDS);
            }
            if (sender.hasPermission("leaf.admin")) {
                roots.addAll(ADMIN_COMMANDS);
            }
            return matching(roots, arguments[0]);
        }
        // Deeper words exist only for admin roots, so nothing further is suggested without
        // leaf.admin.
        if (!sender.hasPermission("leaf.admin")) {
            return List.of();
        }
        String root = arguments[0].toLowerCase(Locale.ROOT);
        if (arguments.length == 2) {
            return switch (root) {
                case "enabled" -> matching(ON_OFF, arguments[1]);
                case "effect" -> matching(EFFECTS, arguments[1]);
                case "strength" -> matching(LEVELS, arguments[1]);
                // Target names come from the runtime and are prefix-matched the same way as the
                // fixed lists.
                case "player" -> matching(runtime.knownTargets(), arguments[1]);
                default -> List.of();
            };
        }
        if (arguments.length == 3 && root.equals("effect")) {
            return matching(LEVELS, arguments[2]);
        }
        if (arguments.length == 3 && root.equals("player")) {
            return matching(PLAYER_PROPERTIES, arguments[2]);
        }
        // A fourth word is suggested only after enabled or locked, since status takes no value.
        if (arguments.length == 4
                && root.equals("player")
                && (arguments[2].equalsIgnoreCase("enabled")
                || arguments[2].equalsIgnoreCase("locked"))) {
            return matching(ON_OFF, arguments[3]);
        }
        return List.of();
    }

    private void executePlayer(CommandSender sender, String action, String[] arguments)
            throws IOException {
        // Player commands take no extra words; "/leaf on now" is rejected before any change.
        if (arguments.length != 1) {
            throw new IllegalArgumentException("Usage: /leaf <on|off|status>");
        }
        // Console senders are rejected because these actions act on the sender's own player.
        if (!(sender instanceof Player player)) {
            throw new IllegalArgumentException("this command must be run by a player");
        }
        if (!sender.hasPermission("leaf.use")) {
            throw new IllegalArgumentException("you do not have permission to use Leaf");
        }
        switch (action) {
            // setOwnChoice runs first, and its result may be LOCKED, which reportOwnChoice turns
            // into the configured locked message.
            case "on" -> reportOwnChoice(player, true, runtime.setOwnChoice(player, true));
            case "off" -> reportOwnChoice(player, false, runtime.setOwnChoice(player, false));
            case "status" -> reportStatus(player, player.getUniqueId(), false);
            // Reached only if PLAYER_COMMANDS gains a root with no case here.
            default -> throw new IllegalStateException("validated action was not handled");
        }
    }

    private void executeAdmin(CommandSender sender, String action, String[] arguments)
            throws IOException {
        // Checked once for all admin roots before any argument parsing, so an unauthorised sender
        // sees the permission error rather than a usage error.
        if (!sender.hasPermission("leaf.admin")) {
            throw new IllegalArgumentException("you do not have permission to administer Leaf");
        }
        switch (action) {
            case "enabled" -> executeGlobalEnabled(sender, arguments);
            case "effect" -> executeEffect(sender, arguments);
            // This form sets Resistance, not Strength. The Strength effect is reached only through
            // /leaf effect strength.
            case "strength" -> executeLegacyResistanceStrength(sender, arguments);
            case "player" -> executeTargeted(sender, arguments);
            default -> throw new IllegalStateException("validated action was not handled");
        }
    }

    private void executeGlobalEnabled(CommandSender sender, String[] arguments)
            throws IOException {
        if (arguments.length != 2) {
            throw new IllegalArgumentException("Usage: /leaf enabled <on|off>");
        }
        // Parsed before the runtime call, so a bad value aborts without touching settings.
        boolean enabled = parseOnOff(arguments[1]);
        LeafRuntime.Change change = runtime.setGlobalEnabled(enabled);
        sender.sendMessage(changeMessage("Global Leaf", enabled, change));
    }

    private void executeEffect(CommandSender sender, String[] arguments) throws IOException {
        if (arguments.length != 3) {
            throw new IllegalArgumentException(
                    "Usage: /leaf effect <resistance|strength> <1-5>");
        }
        String effect = arguments[1].toLowerCase(Locale.ROOT);
        // The level is parsed before the effect name is checked. For example, "/leaf effect foo x"
        // reports the integer error, not the effect-name error.
        int level = parseLevel(arguments[2]);
        LeafRuntime.Change change = switch (effect) {
            case "resistance" -> runtime.setResistanceLevel(level);
            case "strength" -> runtime.setStrengthLevel(level);
            default -> throw new IllegalArgumentException("effect must be resistance or strength");
        };
        // Only resistance or strength reach this line, because the switch throws for anything
        // else.
        String display = effect.equals("resistance") ? "Resistance" : "Strength";
        sender.sendMessage(change == LeafRuntime.Change.CHANGED
                ? "Leaf " + display + " level changed to " + level + "."
                : "Leaf " + display + " level was already " + level + ".");
    }

    private void executeLegacyResistanceStrength(CommandSender sender, String[] arguments)
            throws IOException {
        if (arguments.length != 2) {
            throw new IllegalArgumentException("Usage: /leaf strength <1-5>");
        }
        int level = parseLevel(arguments[1]);
        LeafRuntime.Change change = runtime.setResistanceLevel(level);
        sender.sendMessage(change == LeafRuntime.Change.CHANGED
                ? "Leaf Resistance level changed to "
                + level
                + ". Use /leaf effect resistance in future."
                : "Leaf Resistance level was already "
                + level
                + ". Use /leaf effect resistance in future.");
    }

    private static int parseLevel(String value) {
        try {
            // No range check happens here: "7" parses to 7 and is passed on as is.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            // Wraps NumberFormatException so that onCommand's single catch reports it. For
            // example, "two" yields this 1-through-5 message.
            throw new IllegalArgumentException(
                    "effect level must be an integer from 1 through 5",
                    exception
            );
        }
    }

    private void executeTargeted(CommandSender sender, String[] arguments) throws IOException {
        // Three or four words: root, target and property, plus an optional on/off value.
        if (arguments.length < 3 || arguments.length > 4) {
            throw new IllegalArgumentException(
                    "Usage: /leaf player <name|uuid> <status|enabled|locked> [on|off]");
        }
        UUID playerId = runtime.resolveTarget(arguments[1]);
        String property = arguments[2].toLowerCase(Locale.ROOT);
        // status is a read only when given exactly three words. "/leaf player <name> status on"
        // falls through to the usage error below.
        if (property.equals("status") && arguments.length == 3) {
            reportStatus(sender, playerId, true);
            return;
        }
        if (arguments.length != 4 || (!property.equals("enabled") && !property.equals("locked"))) {
            throw new IllegalArgumentException(
                    "Usage: /leaf player <name|uuid> <status|enabled|locked> [on|off]");
        }
        boolean enabled = parseOnOff(arguments[3]);
        // One on/off value sets either the saved choice or the lock flag; "locked on" passes true
        // to setLocked.
        LeafRuntime.Change change = property.equals("enabled")
                ? runtime.setChoice(playerId, enabled)
                : runtime.setLocked(playerId, enabled);
        // State is read after the change, so the message uses the target's latest recorded name.
        PlayerLeafState state = runtime.playerState(playerId);
        String subject = state.latestName() + " (" + playerId + ") " + property;
        sender.sendMessage(changeMessage(subject, enabled, change));
    }

    private void reportOwnChoice(Player player, boolean enabled, LeafRuntime.Change change) {
        // LOCKED means the choice was refused. The configured text is colour-translated and sent
        // in place of the usual changed/already wording.
        if (change == LeafRuntime.Change.LOCKED) {
            player.sendMessage(LeafText.color(runtime.settings().lockedMessage()));
        } else {
            player.sendMessage(changeMessage("Leaf protection", enabled, change));
        }
    }

    private void reportStatus(CommandSender sender, UUID playerId, boolean includeIdentity) {
        LeafRuntime.Status status = runtime.status(playerId);
        String identity = "";
        // Admin lookups pass true, so the line names the target by name and UUID, since it may not
        // be the sender.
        if (includeIdentity) {
            PlayerLeafState state = runtime.playerState(playerId);
            identity = state.latestName() + " (" + playerId + ") — ";
        }
        sender.sendMessage(identity
                + "Leaf status — Saved choice: "
                + onOff(status.savedChoice())
                + "; active: "
                + yesNo(status.activeProtection())
                + "; locked: "
                + yesNo(status.locked())
                + "; global: "
                + onOff(status.globallyEnabled())
                + "; first join: "
                + status.firstJoin()
                + ".");
    }

    private static String changeMessage(
            String subject,
            boolean enabled,
            LeafRuntime.Change change
    ) {
        String value = onOff(enabled);
        // Any result other than CHANGED reads as "was already". For example, subject "Global
        // Leaf", true and an unchanged result give "Global Leaf was already on."
        return change == LeafRuntime.Change.CHANGED
                ? subject + " changed to " + value + "."
                : subject + " was already " + value + ".";
    }

    private static boolean parseOnOff(String value) {
        // Case-insensitive, so "ON" and "Off" are accepted.
        if (value.equalsIgnoreCase("on")) {
            return true;
        }
        if (value.equalsIgnoreCase("off")) {
            return false;
        }
        throw new IllegalArgumentException("value must be on or off");
    }

    private static void sendUsage(CommandSender sender) {
        sender.sendMessage("Usage: /leaf <on|off|status|enabled|effect|strength|player>");
    }

    /**
     * Case-insensitive prefix filter that keeps candidate order and casing. An empty partial
     * returns every candidate, and "S" against [status, enabled, locked] gives [status].
     */
    static List<String> matching(List<String> candidates, String partial) {
        String normalized = partial.toLowerCase(Locale.ROOT);
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(normalized))
                .toList();
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
