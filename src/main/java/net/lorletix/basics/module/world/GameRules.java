package net.lorletix.basics.module.world;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameRule;

/**
 * Maps user-facing rule names to Bukkit {@link GameRule} static fields and
 * back. Populated via reflection so the module tracks whatever rules exist
 * at runtime.
 *
 * <p>Lookup tries the direct registry name first, then a normalised form
 * (dashes and underscores stripped, lowercased) of either the registry name
 * or the static field name ({@code KEEP_INVENTORY}).
 */
final class GameRules {

    private GameRules() {}

    /**
     * Lowercased, dash/underscore-stripped names mapped to the {@link GameRule}
     * instance. Built once at class-load.
     */
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();

    /** Sorted list of the registry "name" attribute. */
    private static final List<String> NAMES = new ArrayList<>();

    static {
        // getFields lists public fields only, including inherited ones. The two checks below keep
        // the static GameRule constants.
        for (Field field : GameRule.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            if (!GameRule.class.isAssignableFrom(field.getType())) continue;
            try {
                GameRule<?> rule = (GameRule<?>) field.get(null);
                if (rule == null) continue;
                NAMES.add(rule.getName());
                BY_NAME.put(normalise(rule.getName()), rule);
                // Both spellings reach one key: "keepInventory" and "KEEP_INVENTORY" both
                // normalise to "keepinventory". On a clash, the later put wins.
                BY_NAME.put(normalise(field.getName()), rule);
            } catch (IllegalAccessException ignored) {}
        }
        NAMES.sort(String::compareToIgnoreCase);
    }

    /** Resolve a loose user-supplied name to a {@link GameRule}, or {@code null}. */
    static GameRule<?> byName(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // An exact registry name wins before any normalised matching.
        GameRule<?> exact = GameRule.getByName(raw);
        if (exact != null) return exact;
        return BY_NAME.get(normalise(raw));
    }

    /** Stable list of every known rule name. */
    static List<String> names() {
        // This is the shared list, not a copy; callers should only read it.
        return NAMES;
    }

    private static String normalise(String value) {
        // "keep-inventory" becomes "keepinventory".
        return value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }
}
