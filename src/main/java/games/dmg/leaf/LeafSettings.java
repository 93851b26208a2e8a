/*
 * Holds the plugin's scalar configuration as an immutable record that validates itself. The
 * compact constructor rejects levels outside 1..5, non-positive onboarding days and blank text, so
 * every instance, whether from from() or a with-method, passes these checks. from() reads a
 * key-value map and falls back to a default for each missing key, converting values through the
 * bool, integer and string helpers. Each with-method copies all fields but one and reruns
 * validation.
 */
package games.dmg.leaf;

import java.util.Map;
import java.util.Objects;

/** Validated immutable view of the already loaded scalar configuration values. */
public record LeafSettings(boolean enabled, int resistanceLevel, int strengthLevel, String prefix, int onboardingDays,
        String welcomeMessage, String combatDisabledMessage, String lockedMessage) {

    /**
     * Level and day checks run first; each required call then rejects null or blank text and
     * reassigns the field with the checked value.
     */
    public LeafSettings {
        if (resistanceLevel < 1 || resistanceLevel > 5) {
            throw new IllegalArgumentException("resistance-level must be between 1 and 5");
        }
        if (strengthLevel < 1 || strengthLevel > 5) {
            throw new IllegalArgumentException("strength-level must be between 1 and 5");
        }
        if (onboardingDays <= 0) {
            throw new IllegalArgumentException("onboarding-days must be positive");
        }
        prefix = required(prefix, "prefix");
        welcomeMessage = required(welcomeMessage, "welcome-message");
        combatDisabledMessage = required(combatDisabledMessage, "combat-disabled-message");
        lockedMessage = required(lockedMessage, "locked-message");
    }

    /**
     * Keys are kebab-case. A missing key or a null value takes the default, and any other value
     * for a text key becomes its toString, so a number 5 given as prefix becomes "5".
     */
    public static LeafSettings from(Map<String, ?> values) {
        Objects.requireNonNull(values, "values");
        return new LeafSettings(bool(values, "enabled", true),
                integer(values, "resistance-level", 1),
                integer(values, "strength-level", 1),
                string(values, "prefix", "&a🍃 "),
                integer(values, "onboarding-days", 7),
                string(values, "welcome-message", "&aLeaf Resistance and Strength are available: /leaf on, /leaf off, or /leaf status. Attacking another player opts you out."),
                string(values, "combat-disabled-message", "&cLeaf protection was disabled because you attacked another player. You may use /leaf on again when permitted."),
                string(values, "locked-message", "&cAn administrator locked your Leaf setting."));
    }

    public LeafSettings withEnabled(boolean newEnabled) {
        return new LeafSettings(newEnabled, resistanceLevel, strengthLevel, prefix, onboardingDays, welcomeMessage,
                combatDisabledMessage, lockedMessage);
    }

    public LeafSettings withResistanceLevel(int level) {
        return new LeafSettings(enabled, level, strengthLevel, prefix, onboardingDays, welcomeMessage,
                combatDisabledMessage, lockedMessage);
    }

    public LeafSettings withStrengthLevel(int level) {
        return new LeafSettings(enabled, resistanceLevel, level, prefix, onboardingDays, welcomeMessage,
                combatDisabledMessage, lockedMessage);
    }

    /**
     * Only a Boolean is accepted; the string "true" throws.
     */
    private static boolean bool(Map<String, ?> values, String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        throw new IllegalArgumentException(key + " must be true or false");
    }

    /**
     * Any Number whose double value is whole and within int range is accepted: 3, 3L and 3.0 give
     * 3, while 3.5, NaN, infinities and 3e10 throw.
     */
    private static int integer(Map<String, ?> values, String key, int defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            double decimal = number.doubleValue();
            if (Double.isFinite(decimal) && decimal == Math.rint(decimal) && decimal <= Integer.MAX_VALUE
                    && decimal >= Integer.MIN_VALUE) {
                return (int) decimal;
            }
        }
        throw new IllegalArgumentException(key + " must be an integer");
    }

    private static String string(Map<String, ?> values, String key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Rejects null, empty and whitespace-only text.
     */
    private static String required(String value, String key) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(key + " must not be blank");
        }
        return value;
    }
}
