package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for Bukkit's Entity. */
public interface Entity {
    UUID getUniqueId();
}
