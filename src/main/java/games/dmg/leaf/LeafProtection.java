/*
 * Records, per player UUID, the exact Resistance and Strength effects this class added. It uses
 * that record to add, check and take off its own effects without touching effects with other
 * amplifiers or durations. apply tries both effects and, unless both end up present as desired,
 * rolls back everything recorded for that player. Removal and level changes go through
 * removeMatching, which clears an effect only while it still equals the recorded one. Every public
 * method is synchronized on the instance.
 */
package games.dmg.leaf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Owns every vanilla potion effect applied by Leaf and removes only effects with the exact
 * expected amplifier and duration still present on the player.
 */
public final class LeafProtection {
    /**
     * applyEffect drops a player's entry when nothing was recorded for them.
     */
    private final Map<UUID, Map<PotionEffectType, PotionEffect>> appliedEffects = new HashMap<>();
    private final PotionEffectType resistanceType;
    private final PotionEffectType strengthType;

    public LeafProtection() {
        this(PotionEffectType.RESISTANCE, PotionEffectType.STRENGTH);
    }

    /**
     * Package-private so other effect types can be passed in.
     */
    LeafProtection(PotionEffectType resistanceType, PotionEffectType strengthType) {
        this.resistanceType = resistanceType;
        this.strengthType = strengthType;
    }

    public synchronized boolean apply(
            Player player,
            int resistanceLevel,
            int strengthLevel
    ) {
        // Both effects are attempted before the check, so Strength is tried even if Resistance
        // failed.
        boolean resistance = applyEffect(
                player,
                effectFor(resistanceType, resistanceLevel)
        );
        boolean strength = applyEffect(
                player,
                effectFor(strengthType, strengthLevel)
        );
        if (resistance && strength) {
            return true;
        }
        // Do not leave an inaccurate Leaf-owned record after a partial transaction.
        remove(player);
        return false;
    }

    public synchronized void remove(Player player) {
        Map<PotionEffectType, PotionEffect> expected =
                appliedEffects.remove(player.getUniqueId());
        if (expected == null) {
            return;
        }
        for (PotionEffect effect : expected.values()) {
            removeMatching(player, effect);
        }
    }

    public synchronized boolean isEffective(
            Player player,
            int resistanceLevel,
            int strengthLevel
    ) {
        // Compares against the player's current effects, not the record. For example, level 2
        // expects amplifier 1 with infinite duration, and anything else gives false.
        return effectFor(resistanceType, resistanceLevel).equals(
                player.getPotionEffect(resistanceType)
        ) && effectFor(strengthType, strengthLevel).equals(
                player.getPotionEffect(strengthType)
        );
    }

    public synchronized boolean owns(Player player) {
        Map<PotionEffectType, PotionEffect> expected =
                appliedEffects.get(player.getUniqueId());
        // False when nothing is recorded; true only if every recorded effect is still present
        // unchanged.
        return expected != null
                && !expected.isEmpty()
                && expected.values().stream().allMatch(effect ->
                effect.equals(player.getPotionEffect(effect.getType())));
    }

    /** Builds an infinite ambient effect without particles or icon. */
    static PotionEffect effectFor(PotionEffectType type, int level) {
        // Rejects 0, 6 and any other value outside 1 through 5 before building an effect.
        if (level < 1 || level > 5) {
            throw new IllegalArgumentException(
                    "effect level must be between 1 and 5"
            );
        }
        // Level 3 becomes amplifier 2. The flags make the effect ambient, with no particles and no
        // icon.
        return new PotionEffect(type, PotionEffect.INFINITE_DURATION, level - 1,
                true, false, false);
    }

    private boolean applyEffect(Player player, PotionEffect desired) {
        UUID playerId = player.getUniqueId();
        Map<PotionEffectType, PotionEffect> owned = appliedEffects.computeIfAbsent(
                playerId, ignored -> new HashMap<>());
        PotionEffect previous = owned.get(desired.getType());
        if (previous != null && !previous.equals(desired)) {
            // A configured level changed. Remove only the still-matching prior Leaf effect.
            removeMatching(player, previous);
            // The prior record is dropped even if the player no longer had that effect.
            owned.remove(desired.getType());
        }
        PotionEffect active = player.getPotionEffect(desired.getType());
        // Already active and recorded, so nothing is added. An identical active effect without a
        // record is re-added so that it gets recorded.
        if (desired.equals(active) && desired.equals(owned.get(desired.getType()))) {
            return true;
        }
        boolean applied = player.addPotionEffect(desired);
        if (applied) {
            owned.put(desired.getType(), desired);
        }
        // Removes the empty map that computeIfAbsent created when nothing was recorded.
        if (owned.isEmpty()) {
            appliedEffects.remove(playerId);
        }
        // If the add was refused but the desired effect was already active, this still reports
        // success, though nothing is recorded for that effect.
        return applied || desired.equals(active);
    }

    private static void removeMatching(Player player, PotionEffect expected) {
        PotionEffect active = player.getPotionEffect(expected.getType());
        // An effect that changed since Leaf added it, such as a higher amplifier from another
        // source, is left alone.
        if (expected.equals(active)) {
            player.removePotionEffect(expected.getType());
        }
    }
}
