package games.dmg.leaf;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

/** Holds every player's Leaf state in memory and writes it through the repository when changed. */
public final class LeafStateManager {
    private final YamlLeafStateRepository repository;
    private final Map<UUID, PlayerLeafState> states = new LinkedHashMap<>();
    private boolean dirty;

    /** Loads every stored state. */
    public LeafStateManager(YamlLeafStateRepository repository) throws IOException {
        this.repository = repository;
        for (PlayerLeafState state : repository.load()) {
            states.put(state.playerId(), state);
        }
    }

    /**
     * A first-seen player starts opted in and unlocked with this first join. A known player keeps
     * the first join and both choices; a new name becomes the latest and is added to the known ones.
     */
    public synchronized PlayerLeafState observePlayer(UUID playerId, String name, Instant observedAt) {
        PlayerLeafState current = states.get(playerId);
        if (current == null) {
            return put(new PlayerLeafState(playerId, name, List.of(name), observedAt, true, false));
        }
        if (current.latestName().equals(name)) {
            return current;
        }
        List<String> knownNames = new ArrayList<>(current.knownNames());
        if (!knownNames.contains(name)) {
            knownNames.add(name);
        }
        return put(new PlayerLeafState(playerId, name, knownNames, current.firstJoin(), current.optedIn(),
                current.locked()));
    }

    /** Replaces a known player's state with what the function returns. */
    public synchronized void update(UUID playerId, UnaryOperator<PlayerLeafState> change) {
        PlayerLeafState current = states.get(playerId);
        if (current != null) {
            PlayerLeafState replacement = change.apply(current);
            if (!replacement.equals(current)) {
                put(replacement);
            }
        }
    }

    public synchronized Optional<PlayerLeafState> find(UUID playerId) {
        return Optional.ofNullable(states.get(playerId));
    }

    public synchronized Map<UUID, PlayerLeafState> players() {
        return Map.copyOf(states);
    }

    /** Writes all states only when something changed since the last save. */
    public synchronized void saveIfDirty() throws IOException {
        if (dirty) {
            repository.save(List.copyOf(states.values()));
            dirty = false;
        }
    }

    private PlayerLeafState put(PlayerLeafState state) {
        states.put(state.playerId(), state);
        dirty = true;
        return state;
    }
}
