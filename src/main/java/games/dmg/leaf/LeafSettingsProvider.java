package games.dmg.leaf;

import java.util.Objects;

/** Holds the settings in force; commands replace them after saving the new ones. */
public final class LeafSettingsProvider {
    private volatile LeafSettings settings;

    public LeafSettingsProvider(LeafSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public LeafSettings current() {
        return settings;
    }

    public void replace(LeafSettings replacement) {
        settings = Objects.requireNonNull(replacement, "replacement");
    }
}
