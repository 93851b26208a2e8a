package games.dmg.leaf;

import org.bukkit.ChatColor;

/** Turns configured '&' colour codes into chat colours. */
final class LeafText {
    private LeafText() {
    }

    static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
