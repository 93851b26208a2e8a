/*
 * Puts a colour-translated prefix on a player's display name and tab-list name. It also adds the
 * player to a main-scoreboard team whose prefix shows above their head. Two maps keyed by UUID
 * remember the prefix last installed and the scoreboard entry last added. With them, apply can
 * strip an old prefix after the configured one changes, and remove can undo what apply did. Both
 * public methods are synchronized around these maps. A player already on another scoreboard team
 * keeps that team's overhead name.
 */
package games.dmg.leaf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** Applies the configured Leaf prefix to display names, tab names, and overhead names. */
public final class LeafIdentity {
    private static final String TEAM_NAME = "leaf_protected";
    private final Server server;
    private final Logger logger;
    /**
     * UUID to the translated prefix last placed on that player's names; no entry means none is
     * installed.
     */
    private final Map<UUID, String> managedPrefixes = new HashMap<>();
    /**
     * UUID to the name that was added as a team entry, so removal still targets it after a name
     * change.
     */
    private final Map<UUID, String> teamEntries = new HashMap<>();

    public LeafIdentity(Server server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    public synchronized void apply(Player player, String configuredPrefix) {
        String prefix = color(configuredPrefix);
        UUID playerId = player.getUniqueId();
        String previousPrefix = managedPrefixes.get(playerId);
        // Both the previous and the current prefix are stripped before re-adding, so repeated
        // calls don't stack. With prefix "[L] ", the display "[L] X" normalizes to "X" and becomes
        // "[L] X" again.
        String display = normalized(player.getDisplayName(), previousPrefix, prefix);
        String playerList = normalized(player.getPlayerListName(), previousPrefix, prefix);
        String decoratedDisplay = prefix + display;
        String decoratedList = prefix + playerList;
        // The setter is skipped when the name already has the decorated value.
        if (!player.getDisplayName().equals(decoratedDisplay)) {
            player.setDisplayName(decoratedDisplay);
        }
        if (!player.getPlayerListName().equals(decoratedList)) {
            player.setPlayerListName(decoratedList);
        }
        managedPrefixes.put(playerId, prefix);
        applyOverhead(player, prefix);
    }

    public synchronized void remove(Player player, String configuredPrefix) {
        UUID playerId = player.getUniqueId();
        String configured = color(configuredPrefix);
        // Both the installed and the configured prefix are stripped, which covers a config change
        // between apply and remove.
        String installed = managedPrefixes.remove(playerId);
        String display = normalized(player.getDisplayName(), installed, configured);
        String playerList = normalized(player.getPlayerListName(), installed, configured);
        if (!player.getDisplayName().equals(display)) {
            player.setDisplayName(display);
        }
        if (!player.getPlayerListName().equals(playerList)) {
            player.setPlayerListName(playerList);
        }
        String entry = teamEntries.remove(playerId);
        Team team = leafTeam(false);
        if (team != null) {
            // Falls back to the current name when no entry was recorded, for example when apply
            // skipped the overhead step.
            team.removeEntry(entry == null ? player.getName() : entry);
        }
    }

    private static String normalized(String value, String previousPrefix, String prefix) {
        String normalized = value;
        // String.replace removes every occurrence, so prefix text appearing inside the name is
        // removed there too.
        if (previousPrefix != null && !previousPrefix.equals(prefix)) {
            normalized = normalized.replace(previousPrefix, "");
        }
        return normalized.replace(prefix, "");
    }

    private static String color(String configuredPrefix) {
        // Turns &-codes into chat colour codes, for example "&a" into green.
        return ChatColor.translateAlternateColorCodes('&', configuredPrefix);
    }

    private void applyOverhead(Player player, String prefix) {
        Scoreboard scoreboard = mainScoreboard();
        if (scoreboard == null) {
            return;
        }
        String entry = player.getName();
        Team existing = scoreboard.getEntryTeam(entry);
        Team leafTeam = leafTeam(true);
        if (leafTeam == null) {
            return;
        }
        // Another team takes precedence for the overhead name, while the display and tab names
        // still get the prefix.
        if (existing != null && existing != leafTeam) {
            logger.fine("Leaf overhead prefix skipped for " + entry + ": player uses another team");
            return;
        }
        // If the player's name changed since the last apply, the stale entry is taken off the
        // team.
        String oldEntry = teamEntries.put(player.getUniqueId(), entry);
        if (oldEntry != null && !oldEntry.equals(entry)) {
            leafTeam.removeEntry(oldEntry);
        }
        // The prefix is set on the one shared team, so the latest call's prefix shows for every
        // member.
        leafTeam.setPrefix(prefix);
        leafTeam.addEntry(entry);
    }

    /**
     * remove passes false, so taking a prefix off never registers the team.
     */
    private Team leafTeam(boolean create) {
        Scoreboard scoreboard = mainScoreboard();
        if (scoreboard == null) {
            return null;
        }
        Team team = scoreboard.getTeam(TEAM_NAME);
        if (team == null && create) {
            try {
                team = scoreboard.registerNewTeam(TEAM_NAME);
            } catch (IllegalArgumentException exception) {
                // On failure the team stays null, and callers skip the overhead step.
                logger.warning("Could not create Leaf scoreboard team: " + exception.getMessage());
            }
        }
        return team;
    }

    private Scoreboard mainScoreboard() {
        ScoreboardManager manager = server.getScoreboardManager();
        return manager == null ? null : manager.getMainScoreboard();
    }
}
