package org.bukkit.command;

/** Stand-in for Bukkit's Command: Leaf only passes it along. */
public abstract class Command {
}
