/*
 * Only a prefix and entries, with no suffix, colour or options; Bukkit's Team is an interface.
 */
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Bukkit's Team: a prefix and entries, each entry in one team at a time. */
public final class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new HashSet<>();
    private String prefix = "";

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntry(String entry) {
        Team current = scoreboard.getEntryTeam(entry);
        if (current != null) {
            current.removeEntry(entry);
        }
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }
}
