/*
 * End-to-end tests that drive the Leaf plugin through ConsoleHost text lines such as join, show,
 * hit, tick and slash commands. They then check the captured console output and the files under
 * plugins/Leaf in a temporary folder. Each test gets a host started before it and stopped after
 * it. restart builds a new host on the same folder, so saved config.yml and state.yml carry over.
 */
package games.dmg.leaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import games.dmg.standin.ConsoleHost;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of Leaf, run through the stand-in server's console as an admin and players would. */
class LeafJobsTest {
    /**
     * Expected show line for a protected Steve with default settings: both effects at amplifier 0
     * with duration -1, and the team leaf_protected carrying the prefix.
     */
    private static final String PROTECTED = "display name '§a🍃 Steve', list name '§a🍃 Steve', team leaf_protected"
            + " with prefix '§a🍃 ', effects [RESISTANCE amplifier 0 duration -1, STRENGTH amplifier 0 duration -1]";
    /**
     * Expected show line once Leaf has removed everything: plain names, no team, no effects.
     */
    private static final String BARE = "display name 'Steve', list name 'Steve', team none, effects []";
    /**
     * One buffer collects all console output. run resets it first, so each call returns only the
     * lines its own commands produced.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    @TempDir
    Path folder;
    private ConsoleHost host;

    @BeforeEach
    void start() throws Exception {
        host = new ConsoleHost(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        host.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            host.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Stopping and calling start again builds a new ConsoleHost, so nothing in memory survives,
     * only what was written to disk.
     */
    private void restart() throws Exception {
        host.stop();
        start();
    }

    private Path dataFile(String name) {
        return folder.resolve("plugins/Leaf").resolve(name);
    }

    @Test
    void joiningPlayerIsWelcomedAndProtected() {
        String shown = run("join Steve", "show Steve");
        assertTrue(shown.contains("[Steve] §aLeaf Resistance and Strength are available"), shown);
        assertTrue(shown.contains(PROTECTED), shown);
    }

    @Test
    void playerTurnsLeafOffAndOnAndReadsStatus() {
        run("join Steve");
        String off = run("Steve /leaf off", "show Steve", "Steve /leaf status");
        assertTrue(off.contains("[Steve] Leaf protection changed to off.") && off.contains(BARE), off);
        // The status line's first-join value is stable, which is what
        // choiceAndFirstJoinSurviveRestart compares across a restart.
        assertTrue(off.contains("Saved choice: off; active: no; locked: no; global: on; first join: "), off);
        // The second /leaf on is expected to report "was already on" rather than change anything.
        String on = run("Steve /leaf on", "Steve /leaf on", "show Steve");
        assertTrue(on.contains("changed to on.") && on.contains("was already on.") && on.contains(PROTECTED), on);
    }

    @Test
    void choiceAndFirstJoinSurviveRestart() throws Exception {
        run("join Steve", "Steve /leaf off");
        String before = run("Steve /leaf status");
        restart();
        run("join Steve");
        assertEquals(before, run("Steve /leaf status"));
        assertTrue(Files.readString(dataFile("state.yml")).contains("latest-name: Steve"));
    }

    @Test
    void changedStateIsSavedEvery600Ticks() throws Exception {
        ((LeafPlugin) host.plugin()).stateManager().observePlayer(UUID.randomUUID(), "Alex", Instant.EPOCH);
        // The state is changed directly, without a join. After 599 ticks nothing has been written
        // yet. The 600th tick runs the save and state.yml appears.
        run("tick 599");
        assertFalse(Files.exists(dataFile("state.yml")));
        run("tick 1");
        assertTrue(Files.readString(dataFile("state.yml")).contains("latest-name: Alex"));
    }

    @Test
    void adminFindsRenamedPlayerAndLocksHisChoice() {
        // This is the same offline UUID that ConsoleHost derives for "join Steve". Joining Alex
        // with it therefore models Steve renamed to Alex.
        String id = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
        run("join Steve", "quit Steve", "join Alex " + id);
        // A lookup by the previous name Steve finds the player now called Alex.
        assertTrue(run("/leaf player Steve status").contains("[console] Alex (" + id + ") — Leaf status"));
        assertTrue(run("/leaf player Nobody status").contains("Unknown Leaf player: Nobody"));
        // With the choice locked, Alex's own /leaf off is refused and his Resistance stays.
        String locked = run("/leaf player Alex locked on", "Alex /leaf off", "show Alex");
        assertTrue(locked.contains("[Alex] §cAn administrator locked your Leaf setting.")
                && locked.contains("effects [RESISTANCE"), locked);
        // Turning enabled off for this one player removes his effects.
        String disabled = run("/leaf player Alex enabled off", "show Alex");
        assertTrue(disabled.contains("enabled changed to off.") && disabled.contains("effects []"), disabled);
    }

    @Test
    void attackingAnotherPlayerOptsTheAttackerOut() {
        run("join Steve", "join Alex");
        // A self-hit is ignored. endsWith confirms that the protected show line is the last
        // output.
        assertTrue(run("hit Steve Steve", "show Steve").endsWith(PROTECTED + "\n"));
        String hit = run("hit Steve Alex", "hit Steve Alex", "show Steve", "show Alex");
        // Splitting on the message gives one more piece than there are occurrences. Two hits must
        // therefore produce exactly one notice.
        assertEquals(1, hit.split("\\[Steve] §cLeaf protection was disabled").length - 1, hit);
        // The attacker Steve is bare while the victim Alex keeps his decoration.
        assertTrue(hit.contains(BARE) && hit.contains("Alex: display name '§a🍃 Alex'"), hit);
        assertTrue(run("Steve /leaf on", "show Steve").contains(PROTECTED));
    }

    @Test
    void quittingPlayerLosesPrefixAndEffects() {
        run("join Steve");
        // The Player is fetched before quitting, because getPlayerExact no longer finds it
        // afterwards.
        Player steve = host.server().getPlayerExact("Steve");
        run("quit Steve");
        assertEquals("Steve", steve.getDisplayName());
        assertTrue(steve.getActivePotionEffects().isEmpty());
        assertTrue(run("join Steve", "show Steve").contains(PROTECTED));
    }

    @Test
    void adminTurnsLeafOffForEveryoneAcrossRestarts() throws Exception {
        run("join Steve");
        String off = run("/leaf enabled off", "show Steve");
        assertTrue(off.contains("Global Leaf changed to off.") && off.contains(BARE), off);
        // The global switch is written to config.yml and still applies to a join after a restart.
        assertTrue(Files.readString(dataFile("config.yml")).contains("enabled: false"));
        restart();
        assertTrue(run("join Steve", "show Steve").contains(BARE));
        assertTrue(run("/leaf enabled on", "show Steve").contains(PROTECTED));
        // Replacing config.yml with a directory makes the next settings save fail.
        Files.delete(dataFile("config.yml"));
        Files.createDirectory(dataFile("config.yml"));
        String failed = run("/leaf enabled off", "show Steve");
        // After the failed save Steve stays protected, so the global switch in force did not
        // change.
        assertTrue(failed.contains("[console] Leaf request failed: ") && failed.contains(PROTECTED), failed);
    }

    @Test
    void adminSetsEffectLevels() throws Exception {
        run("join Steve");
        // The lines set resistance to 3, strength to 2, run /leaf strength 4 and try strength 9.
        String levels = run("/leaf effect resistance 3", "/leaf effect strength 2", "/leaf strength 4",
                "/leaf effect strength 9", "show Steve");
        // Strength 9 is rejected by the 1 to 5 range, so strength-level stays 2.
        assertTrue(levels.contains("strength-level must be between 1 and 5"), levels);
        // Each amplifier is one below its level: resistance-level 4 gives amplifier 3, and
        // strength-level 2 gives amplifier 1.
        assertTrue(levels.contains("effects [RESISTANCE amplifier 3 duration -1, STRENGTH amplifier 1"), levels);
        String config = Files.readString(dataFile("config.yml"));
        assertTrue(config.contains("resistance-level: 4") && config.contains("strength-level: 2"), config);
    }

    @Test
    void commandsAreCompletedByPermission() {
        run("join Steve");
        String offered = run("tab Steve /leaf ", "tab Steve /leaf enabled ", "tab console /leaf e",
                "tab console /leaf player Steve locked ");
        // A player is offered only on, off and status. A non-operator gets nothing after
        // "enabled". The console sees the admin words that start with "e", and on and off for
        // locked.
        assertEquals("[tab] on, off, status\n[tab] \n[tab] enabled, effect\n[tab] on, off\n", offered);
    }

    @Test
    void onlyOperatorsAdministerLeafAndOnlyPlayersChooseForThemselves() {
        run("join Steve");
        // Steve is refused until op makes him an operator. The console may administer Leaf but
        // cannot make a personal choice.
        assertTrue(run("Steve /leaf enabled off").contains("you do not have permission to administer Leaf"));
        assertTrue(run("op Steve", "Steve /leaf enabled off").contains("[Steve] Global Leaf changed to off."));
        assertTrue(run("/leaf on").contains("this command must be run by a player"));
    }
}
