package net.lorletix.basics.module.rule;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** One rule, frozen from config: which commands it governs, and what they cost. */
public record CommandRule(
        String id,
        List<List<String>> patterns,
        Mode mode,
        Duration cooldown,
        BigDecimal money,
        int levels,
        int points,
        String bypassPermission,
        String messageKey) {

    public enum Mode { DURATION, DAILY, WEEKLY, ONCE }

    /** Compile one `commands:` entry into its word pattern. */
    public static List<String> pattern(String raw) {
        // "/Home  Set" compiles to [home, set]: trimmed, lower-cased, one leading slash dropped,
        // split on runs of whitespace.
        String cleaned = raw.trim().toLowerCase(Locale.ROOT);
        if (cleaned.startsWith("/")) cleaned = cleaned.substring(1);
        return List.of(cleaned.split("\\s+"));
    }

    /** Does this rule cover the typed command, given as its lower-cased words? */
    public boolean matches(List<String> typed) {
        for (List<String> pattern : patterns) {
            if (matches(pattern, typed)) return true;
        }
        return false;
    }

    private static boolean matches(List<String> pattern, List<String> typed) {
        for (int i = 0; i < pattern.size(); i++) {
            String word = pattern.get(i);
            // This is checked before the length test, so [home, *] also matches a bare "home".
            if (word.equals("*")) return true;          // matches this and everything after
            if (i >= typed.size()) return false;        // simple rules must cover the whole path
            if (!word.equals(typed.get(i))) return false;
        }
        // Without a wildcard the lengths must agree: [home] matches "home" but not "home set".
        return pattern.size() == typed.size();          // no trailing args beyond the pattern
    }

    /** Does passing this rule cost anything? */
    public boolean costsAnything() {
        // signum ignores scale, so a money cost of 0.00 still counts as free.
        return money.signum() > 0 || levels > 0 || points > 0;
    }
}
