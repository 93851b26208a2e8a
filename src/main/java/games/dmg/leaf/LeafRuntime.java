/*
 * Keeps each player's saved Leaf choice, the global settings and the live effects on online
 * players in step. Each mutator first compares the request with the stored state or settings and
 * returns UNCHANGED with no side effects when nothing differs. Otherwise it updates the state
 * manager, or persists and swaps the settings, and then reconciles the affected online player or
 * every online player. reconcile decides from the current state and settings whether protection
 * and identity presentation are applied or removed. Text targets resolve to player ids by trying a
 * UUID, then an exact online name, then latest names, then any known name.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class LeafRuntime {
    private final Server server;
    private final LeafSettingsProvider settingsProvider;
    private final LeafStateManager stateManager;
    private final LeafProtection protection;
    private final LeafIdentity identity;
    /**
     * Settings are saved before settingsProvider.replace, so a failing save throws IOException and
     * leaves the in-memory settings untouched.
     */
    private final SettingsPersistence settingsPersistence;

    @FunctionalInterface
    public interface SettingsPersistence {
        void save(LeafSettings settings) throws IOException;
    }

    /**
     * CHANGED means something was written; UNCHANGED means the value already held, or for
     * combatOptOut that the player is unknown or not opted in; LOCKED is returned only by
     * setOwnChoice for a locked player.
     */
    public enum Change {
        CHANGED,
        UNCHANGED,
        LOCKED
    }

    public LeafRuntime(Server server, LeafSettingsProvider settingsProvider, LeafStateManager stateManager,
            LeafProtection protection, LeafIdentity identity) {
        // The default persistence does nothing, so settings changes made through this constructor
        // last only as long as the provider holds them.
        this(server, settingsProvider, stateManager, protection, identity, settings -> {
        });
    }

    public LeafRuntime(Server server, LeafSettingsProvider settingsProvider, LeafStateManager stateManager,
            LeafProtection protection, LeafIdentity identity, SettingsPersistence settingsPersistence) {
        this.server = Objects.requireNonNull(server, "server");
        this.settingsProvider = Objects.requireNonNull(settingsProvider, "settingsProvider");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.protection = Objects.requireNonNull(protection, "protection");
        this.identity = Objects.requireNonNull(identity, "identity");
        this.settingsPersistence = Objects.requireNonNull(settingsPersistence, "settingsPersistence");
    }

    /**
     * The sighting is recorded and saved, then effects are reconciled before the welcome check.
     * The message is sent only while observedAt is strictly before firstJoin plus onboardingDays.
     * With 7 days and a first join at day 0, an observation at day 6.9 gets it and one at exactly
     * day 7 does not.
     */
    public PlayerLeafState observe(Player player, Instant observedAt) throws IOException {
        PlayerLeafState state = stateManager.observePlayer(player.getUniqueId(), player.getName(), observedAt);
        stateManager.saveIfDirty();
        reconcile(player);

        LeafSettings settings = settingsProvider.current();
        Instant onboardingEnd = state.firstJoin().plus(settings.onboardingDays(), ChronoUnit.DAYS);
        if (settings.enabled() && observedAt.isBefore(onboardingEnd)) {
            player.sendMessage(LeafText.color(settings.welcomeMessage()));
        }
        return state;
    }

    /**
     * The lock only blocks players from changing their own choice; setChoice and combatOptOut do
     * not check it.
     */
    public Change setOwnChoice(Player player, boolean optedIn) throws IOException {
        PlayerLeafState state = requiredState(player.getUniqueId());
        if (state.locked()) {
            return Change.LOCKED;
        }
        return setChoice(player.getUniqueId(), optedIn);
    }

    /**
     * Unknown ids throw IllegalArgumentException through requiredState. Only an online player is
     * reconciled here; an offline player's effects catch up when observe runs.
     */
    public Change setChoice(UUID playerId, boolean optedIn) throws IOException {
        PlayerLeafState state = requiredState(playerId);
        if (state.optedIn() == optedIn) {
            return Change.UNCHANGED;
        }
        stateManager.update(playerId, current -> current.withOptedIn(optedIn));
        stateManager.saveIfDirty();
        Player online = server.getPlayer(playerId);
        if (online != null) {
            reconcile(online);
        }
        return Change.CHANGED;
    }

    public Change combatOptOut(UUID playerId) throws IOException {
        // Unlike setChoice, an unknown id yields UNCHANGED instead of throwing, so any attacker id
        // can be passed.
        PlayerLeafState state = stateManager.find(playerId).orElse(null);
        if (state == null || !state.optedIn()) {
            return Change.UNCHANGED;
        }
        // The combat message is sent only when setChoice actually changed the state and the player
        // is online.
        Change changed = setChoice(playerId, false);
        Player player = server.getPlayer(playerId);
        if (changed == Change.CHANGED && player != null) {
            player.sendMessage(LeafText.color(settingsProvider.current().combatDisabledMessage()));
        }
        return changed;
    }

    /**
     * The new settings are persisted, then installed, then reconcileAllOnline runs, so disabling
     * strips effects from everyone and enabling applies them to opted-in players.
     */
    public Change setGlobalEnabled(boolean enabled) throws IOException {
        LeafSettings current = settingsProvider.current();
        if (current.enabled() == enabled) {
            return Change.UNCHANGED;
        }
        LeafSettings replacement = current.withEnabled(enabled);
        settingsPersistence.save(replacement);
        settingsProvider.replace(replacement);
        reconcileAllOnline();
        return Change.CHANGED;
    }

    /**
     * With a current level of 2, a request for 3 saves, replaces and reconciles; 2 returns
     * UNCHANGED; 6 throws IllegalArgumentException from the LeafSettings constructor.
     */
    public Change setResistanceLevel(int level) throws IOException {
        LeafSettings current = settingsProvider.current();
        // Construct first so invalid values cannot trigger persistence or apply paths.
        LeafSettings replacement = current.withResistanceLevel(level);
        if (current.resistanceLevel() == level) {
            return Change.UNCHANGED;
        }
        settingsPersistence.save(replacement);
        settingsProvider.replace(replacement);
        reconcileAllOnline();
        return Change.CHANGED;
    }

    /**
     * Follows the same order as setResistanceLevel: validate, compare, persist, replace,
     * reconcile.
     */
    public Change setStrengthLevel(int level) throws IOException {
        LeafSettings current = settingsProvider.current();
        // Construct first so invalid values cannot trigger persistence or apply paths.
        LeafSettings replacement = current.withStrengthLevel(level);
        if (current.strengthLevel() == level) {
            return Change.UNCHANGED;
        }
        settingsPersistence.save(replacement);
        settingsProvider.replace(replacement);
        reconcileAllOnline();
        return Change.CHANGED;
    }

    /**
     * Only the flag is stored. No reconcile runs because reconcile never reads the lock.
     */
    public Change setLocked(UUID playerId, boolean locked) throws IOException {
        PlayerLeafState state = requiredState(playerId);
        if (state.locked() == locked) {
            return Change.UNCHANGED;
        }
        stateManager.update(playerId, current -> current.withLocked(locked));
        stateManager.saveIfDirty();
        return Change.CHANGED;
    }

    /**
     * savedChoice is the stored opt-in. active also needs the player online, the feature globally
     * enabled, and protection.isEffective to report true at the current levels, so an offline
     * player is never active.
     */
    public Status status(UUID playerId) {
        PlayerLeafState state = requiredState(playerId);
        Player online = server.getPlayer(playerId);
        boolean globallyEnabled = settingsProvider.current().enabled();
        boolean active = online != null && globallyEnabled && state.optedIn()
                && protection.isEffective(online, settingsProvider.current().resistanceLevel(), settingsProvider.current().strengthLevel());
        return new Status(state.optedIn(), active, state.locked(), globallyEnabled, state.firstJoin());
    }

    public PlayerLeafState playerState(UUID playerId) {
        return requiredState(playerId);
    }

    /**
     * UUID.fromString rejects non-UUID text and the orElseThrow rejects unknown UUIDs, both with
     * IllegalArgumentException. Both cases land in the catch and the text is retried as a name, so
     * a well-formed but unknown UUID ends in "Unknown Leaf player" after the name lookups fail.
     */
    public UUID resolveTarget(String target) {
        try {
            UUID playerId = UUID.fromString(target);
            return stateManager.find(playerId)
                    .map(PlayerLeafState::playerId)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown Leaf player: " + target));
        } catch (IllegalArgumentException invalidUuidOrUnknown) {
            // An exact online name wins only if that player also has stored state.
            Player online = server.getPlayerExact(target);
            if (online != null && stateManager.find(online.getUniqueId()).isPresent()) {
                return online.getUniqueId();
            }
            // Latest names are tried before historical ones, so a name one player uses now beats
            // older holders of it. Two or more latest-name matches throw instead of picking one.
            List<PlayerLeafState> latestMatches = matchingLatestNames(target);
            if (latestMatches.size() == 1) {
                return latestMatches.get(0).playerId();
            }
            if (latestMatches.size() > 1) {
                throw new IllegalArgumentException("Ambiguous player name; use a UUID: " + target);
            }
            List<PlayerLeafState> knownMatches = matchingKnownNames(target);
            if (knownMatches.size() == 1) {
                return knownMatches.get(0).playerId();
            }
            if (knownMatches.size() > 1) {
                throw new IllegalArgumentException("Ambiguous previous name; use a UUID: " + target);
            }
            throw new IllegalArgumentException("Unknown Leaf player: " + target);
        }
    }

    /**
     * Collects every known name plus every id string for suggestions. distinct is case-sensitive,
     * so "Alex" and "alex" both appear, next to each other after the case-insensitive sort.
     */
    public List<String> knownTargets() {
        return stateManager.players().values().stream()
                .flatMap(player -> {
                    ArrayList<String> values = new ArrayList<>(player.knownNames());
                    values.add(player.playerId().toString());
                    return values.stream();
                })
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * The identity prefix is shown only when protection.apply reports true; otherwise the prefix
     * is removed even though the player stays opted in. An unknown or opted-out player, or a
     * disabled feature, gets full removal.
     */
    public void reconcile(Player player) {
        PlayerLeafState state = stateManager.find(player.getUniqueId()).orElse(null);
        LeafSettings settings = settingsProvider.current();
        if (state != null && state.optedIn() && settings.enabled()) {
            if (protection.apply(player, settings.resistanceLevel(), settings.strengthLevel())) {
                identity.apply(player, settings.prefix());
            } else {
                identity.remove(player, settings.prefix());
            }
        } else {
            removePresentation(player);
        }
    }

    public void removePresentation(Player player) {
        protection.remove(player);
        identity.remove(player, settingsProvider.current().prefix());
    }

    public void reconcileAllOnline() {
        for (Player player : server.getOnlinePlayers()) {
            reconcile(player);
        }
    }

    public LeafStateManager stateManager() {
        return stateManager;
    }

    public LeafSettings settings() {
        return settingsProvider.current();
    }

    /**
     * Matches are sorted by UUID string so the result order is deterministic; callers use only its
     * size and first element.
     */
    private List<PlayerLeafState> matchingLatestNames(String target) {
        return stateManager.players().values().stream()
                .filter(player -> player.latestName().equalsIgnoreCase(target))
                .sorted(Comparator.comparing(player -> player.playerId().toString()))
                .toList();
    }

    private List<PlayerLeafState> matchingKnownNames(String target) {
        return stateManager.players().values().stream()
                .filter(player -> player.knownNames().stream()
                        .anyMatch(name -> name.equalsIgnoreCase(target)))
                .sorted(Comparator.comparing(player -> player.playerId().toString()))
                .toList();
    }

    private PlayerLeafState requiredState(UUID playerId) {
        return stateManager.find(playerId)
                .orElseThrow(() -> new IllegalArgumentException("unknown player: " + playerId));
    }

    /**
     * Snapshot returned by status; activeProtection reflects the live check made at that moment.
     */
    public record Status(boolean savedChoice, boolean activeProtection, boolean locked, boolean globallyEnabled,
            Instant firstJoin) {
    }
}
