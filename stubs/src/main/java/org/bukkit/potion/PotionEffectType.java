package org.bukkit.potion;

/** Stand-in for Bukkit's PotionEffectType: the two types Leaf applies. */
public enum PotionEffectType {
    RESISTANCE,
    STRENGTH
}
