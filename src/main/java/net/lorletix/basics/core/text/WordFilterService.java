package net.lorletix.basics.core.text;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.config.ConfigService;

/**
 * The shared blocked-word list from {@code blocked-words.yml}, checked by chat, private messages,
 * staff and team chat and names. Callers skip it themselves for
 * {@code shadowbasics.chat.bypass-filter}.
 */
public final class WordFilterService {

    /** Where a text was typed; each can be switched off under {@code surfaces} in the file. */
    public enum Surface {
        CHAT, PRIVATE_MESSAGE, STAFF_CHAT, TEAM_CHAT, NICKNAME
    }

    private static final String FILE = "blocked-words.yml";

    private final ConfigService configs;
    private final Logger logger;

    private volatile WordFilter filter = new WordFilter(List.of(), false, '*');
    private volatile boolean enabled;
    private volatile boolean[] surfaces = new boolean[Surface.values().length];

    public WordFilterService(ConfigService configs, Logger logger) {
        this.configs = configs;
        this.logger = logger;
    }

    public void load() {
        ConfigFile file = configs.get(FILE);
        if (file == null) {
            logger.warning(FILE + " is missing, so no words are filtered.");
            filter = new WordFilter(List.of(), false, '*');
            enabled = false;
            return;
        }
        String action = file.getString("action", "censor").trim().toLowerCase(Locale.ROOT);
        String censor = file.getString("censor-char", "*");
        filter = new WordFilter(file.getStringList("words"), action.equals("block"),
                censor.isEmpty() ? '*' : censor.charAt(0));
        enabled = file.getBool("enabled", true);
        boolean[] on = new boolean[Surface.values().length];
        for (Surface surface : Surface.values()) {
            on[surface.ordinal()] = file.getBool(
                    "surfaces." + surface.name().toLowerCase(Locale.ROOT).replace('_', '-'), true);
        }
        surfaces = on;
    }

    /** Number of entries in the list. */
    public int size() {
        return filter.size();
    }

    /** False when the list is empty or switched off in blocked-words.yml. */
    public boolean enabled() {
        return enabled && filter.size() > 0;
    }

    public WordFilter filter() {
        return filter;
    }

    /**
     * The list's verdict for text typed on one surface; text passes untouched when the list or the
     * surface is off.
     */
    public WordFilter.Result check(Surface surface, String text) {
        if (!enabled() || !surfaces[surface.ordinal()]) {
            return new WordFilter.Result(false, false, text, null);
        }
        // Names are typed without spaces, so an entry counts anywhere inside one.
        return filter.check(text, surface != Surface.NICKNAME);
    }
}
