package org.bukkit.potion;

/** Stand-in for Bukkit's PotionEffect: equal when all six values are. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
        boolean icon) {
    public static final int INFINITE_DURATION = -1;

    public PotionEffectType getType() {
        return type;
    }
}
