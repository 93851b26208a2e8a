/*
 * Unit tests that build LeafRuntime, LeafStateManager, LeafProtection and LeafIdentity directly
 * around a Server that prints into a memory buffer. They check settings validation, the onboarding
 * window, name history and saving, name and UUID lookup, and which effects, teams and prefixes
 * Leaf leaves alone. Two tests start a full ConsoleHost instead, to cover an unreadable state file
 * and command usage errors. Each test gets its own temporary folder.
 */
package games.dmg.leaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import games.dmg.standin.ConsoleHost;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that Leaf's jobs rest on. */
class LeafRulesTest {
    private static final Instant JOIN = Instant.parse("2026-01-01T00:00:00Z");
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * JUnit creates a new instance for each test, so each test starts with a fresh Server and an
     * empty buffer.
     */
    private final Server server = new Server(Path.of("."), new PrintStream(output, true, StandardCharsets.UTF_8));
    @TempDir
    Path folder;

    /**
     * The runtime uses default settings, for example 7 onboarding days.
     */
    private LeafRuntime runtime(LeafStateManager states) {
        return new LeafRuntime(server, new LeafSettingsProvider(LeafSettings.from(Map.of())), states,
                new LeafProtection(), new LeafIdentity(server, Logger.getLogger("test")));
    }

    /**
     * Each call builds a new manager that reads state.yml from disk, so a second manager sees only
     * what has been saved.
     */
    private LeafStateManager states() throws IOException {
        return new LeafStateManager(new YamlLeafStateRepository(folder.resolve("state.yml")));
    }

    @Test
    void settingsTakeDefaultsAndRejectInvalidValues() {
        LeafSettings defaults = LeafSettings.from(Map.of());
        assertTrue(defaults.enabled());
        assertEquals(7, defaults.onboardingDays());
        // A whole double such as 3.0 is accepted as level 3. The fractional 2.5 below is rejected.
        assertEquals(3, LeafSettings.from(Map.of("strength-level", 3.0)).strengthLevel());
        // The rejected values are a string where a boolean belongs, a fractional level, a level
        // above 5, zero onboarding days, and a blank prefix.
        for (Map<String, Object> invalid : List.<Map<String, Object>>of(Map.of("enabled", "true"),
                Map.of("resistance-level", 2.5), Map.of("strength-level", 6), Map.of("onboarding-days", 0),
                Map.of("prefix", " "))) {
            assertThrows(IllegalArgumentException.class, () -> LeafSettings.from(invalid), invalid.toString());
        }
    }

    @Test
    void welcomeIsSentOnlyWithinTheOnboardingDays() throws IOException {
        LeafRuntime runtime = runtime(states());
        Player steve = new Player(server, UUID.randomUUID(), "Steve");
        runtime.observe(steve, JOIN);
        // With the default of 7 days, joins at the start and one second before day 7 are welcomed.
        // The join at exactly 7 days is not, which gives a count of 2.
        runtime.observe(steve, JOIN.plus(Duration.ofDays(7)).minusSeconds(1));
        runtime.observe(steve, JOIN.plus(Duration.ofDays(7)));
        assertEquals(2, output.toString(StandardCharsets.UTF_8).split("Leaf Resistance and Strength").length - 1);
    }

    @Test
    void stateManagerKeepsNamesAndChoicesAndSavesOnlyChanges() throws IOException {
        LeafStateManager states = states();
        UUID id = UUID.randomUUID();
        states.observePlayer(id, "A", JOIN);
        states.update(id, state -> state.withOptedIn(false).withLocked(true));
        states.observePlayer(id, "B", JOIN.plusSeconds(5));
        // Returning to the name A makes A the latest name again and keeps the list [A, B] without
        // a duplicate. The first join stays JOIN rather than JOIN plus 9 seconds, and both flags
        // carry over.
        PlayerLeafState renamed = states.observePlayer(id, "A", JOIN.plusSeconds(9));
        assertEquals(new PlayerLeafState(id, "A", List.of("A", "B"), JOIN, false, true), renamed);
        states.saveIfDirty();
        // A fresh manager that reads the saved file sees an equal state.
        assertEquals(Map.of(id, renamed), states().players());
        Files.delete(folder.resolve("state.yml"));
        // The save cleared the dirty flag, so saving again writes nothing even though the file is
        // gone.
        states.saveIfDirty();
        assertFalse(Files.exists(folder.resolve("state.yml")));
    }

    @Test
    void brokenStateFileDisablesLeafAndIsLeftAlone() throws Exception {
        Path stateFile = folder.resolve("plugins/Leaf/state.yml");
        Files.createDirectories(stateFile.getParent());
        // This text is not valid YAML, so loading state fails.
        Files.writeString(stateFile, "[broken");
        ConsoleHost host = new ConsoleHost(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        host.start();
        host.run("join Steve");
        host.run("show Steve");
        host.stop();
        // Steve gets no effects, and the unreadable file keeps its exact content.
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("effects []"));
        assertEquals("[broken", Files.readString(stateFile));
    }

    @Test
    void ambiguousNamesAskForAUuid() throws IOException {
        LeafStateManager states = states();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        states.observePlayer(first, "Steve", JOIN);
        states.observePlayer(second, "Steve", JOIN);
        LeafRuntime runtime = runtime(states);
        // Both players are named Steve, and the lower-case "steve" reports them as ambiguous, so
        // the name match ignores case.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> runtime.resolveTarget("steve"))
                .getMessage().startsWith("Ambiguous player name"));
        states.observePlayer(first, "Alex", JOIN);
        states.observePlayer(second, "Sam", JOIN);
        // After both rename, Steve is a previous name of each, which gives the
        // ambiguous-previous-name error.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> runtime.resolveTarget("Steve"))
                .getMessage().startsWith("Ambiguous previous name"));
        // A UUID string resolves straight to its player.
        assertEquals(second, runtime.resolveTarget(second.toString()));
    }

    @Test
    void protectionRemovesOnlyItsOwnEffects() {
        LeafProtection protection = new LeafProtection();
        Player steve = new Player(server, UUID.randomUUID(), "Steve");
        // A Strength potion from another source, with amplifier 4 and 600 ticks.
        PotionEffect potion = new PotionEffect(PotionEffectType.STRENGTH, 600, 4, false, true, true);
        assertTrue(protection.apply(steve, 2, 1));
        steve.addPotionEffect(potion);
        protection.remove(steve);
        // remove leaves only the outside potion: Leaf's Resistance is taken away, and the potion
        // that replaced Leaf's Strength is kept.
        assertEquals(List.of(potion), List.copyOf(steve.getActivePotionEffects()));
        PotionEffect sameAsLeaf = LeafProtection.effectFor(PotionEffectType.RESISTANCE, 1);
        steve.addPotionEffect(sameAsLeaf);
        assertTrue(protection.apply(steve, 1, 1));
        protection.remove(steve);
        // An effect identical to Leaf's Resistance, present before apply, is still there after
        // remove.
        assertEquals(sameAsLeaf, steve.getPotionEffect(PotionEffectType.RESISTANCE));
    }

    @Test
    void identityLeavesOtherTeamsAndStripsAChangedPrefix() {
        LeafIdentity identity = new LeafIdentity(server, Logger.getLogger("test"));
        Player steve = new Player(server, UUID.randomUUID(), "Steve");
        // Steve already belongs to the team "red".
        server.getScoreboardManager().getMainScoreboard().registerNewTeam("red").addEntry("Steve");
        identity.apply(steve, "&a[L] ");
        identity.apply(steve, "&a[L] ");
        assertEquals("§a[L] Steve", steve.getDisplayName());
        // Applying the prefix twice shows it once, and Steve stays in red instead of being moved.
        assertEquals("red", server.getScoreboardManager().getMainScoreboard().getEntryTeam("Steve").getName());
        identity.remove(steve, "&b[New] ");
        // Removing with a different prefix text still restores the plain list name.
        assertEquals("Steve", steve.getPlayerListName());
    }

    @Test
    void commandsRejectWrongArgumentsWithUsage() throws Exception {
        ConsoleHost host = new ConsoleHost(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        host.start();
        host.run("join Steve");
        output.reset();
        for (String line : List.of("/leaf", "/leaf what", "/leaf player Steve status on", "/leaf effect speed 2",
                "/leaf enabled maybe")) {
            host.run(line);
        }
        host.stop();
        // The first two lines get the plain usage. The others are reported as failed requests that
        // made no partial change.
        assertEquals("""
                [console] Usage: /leaf <on|off|status|enabled|effect|strength|player>
                [console] Usage: /leaf <on|off|status|enabled|effect|strength|player>
                [console] Leaf request failed: Usage: /leaf player <name|uuid> <status|enabled|locked> [on|off]. \
                No partial change was applied.
                [console] Leaf request failed: effect must be resistance or strength. No partial change was applied.
                [console] Leaf request failed: value must be on or off. No partial change was applied.
                """, output.toString(StandardCharsets.UTF_8));
    }
}
