package org.bukkit.command;

/** Stand-in for Bukkit's TabExecutor. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
