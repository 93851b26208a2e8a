/*
 * Immutable record of one player's Leaf data. withOptedIn and withLocked each return a copy that
 * differs in one flag. LeafStateManager.update compares that copy with equals to decide whether
 * anything changed.
 */
package games.dmg.leaf;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Immutable stored Leaf state of one player; knownNames runs oldest first and holds latestName. */
public record PlayerLeafState(UUID playerId, String latestName, List<String> knownNames, Instant firstJoin,
        boolean optedIn, boolean locked) {

    public PlayerLeafState {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(latestName, "latestName");
        // List.copyOf makes the list unmodifiable and throws NullPointerException on a null list
        // or a null name.
        knownNames = List.copyOf(knownNames);
        Objects.requireNonNull(firstJoin, "firstJoin");
    }

    public PlayerLeafState withOptedIn(boolean newOptedIn) {
        return new PlayerLeafState(playerId, latestName, knownNames, firstJoin, newOptedIn, locked);
    }

    public PlayerLeafState withLocked(boolean newLocked) {
        return new PlayerLeafState(playerId, latestName, knownNames, firstJoin, optedIn, newLocked);
    }
}
