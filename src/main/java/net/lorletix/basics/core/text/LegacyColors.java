package net.lorletix.basics.core.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Turns legacy colour codes ({@code &5}, {@code §l}, {@code &#rrggbb}) into MiniMessage tags, so
 * lang values, config strings and rank prefixes can use either notation. {@code &&} is a literal
 * ampersand.
 *
 * <p>{@code &k} is the odd one out: in a rank tag its random glyphs change width and drag the line
 * about, so config.yml {@code messages.obfuscated} decides what it becomes (see /sb obfuscated):
 * {@code bars} (or {@code bars:X}) draws bar glyphs in the alt font, where every glyph pool has
 * one width; {@code keep} obfuscates as written; {@code stop} drops the obfuscated text.
 */
public final class LegacyColors {

    private static final String COLOURS = "0123456789abcdef";
    private static final String[] COLOUR_TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
    private static final String DECORATIONS = "lmno";
    private static final String[] DECORATION_TAGS = {"bold", "strikethrough", "underlined", "italic"};

    private static final String DEFAULT_SETTING = "bars";
    private static final String DEFAULT_BAR = "i";

    /** Set by MessageService.load from config.yml; read from any thread. */
    private static volatile String setting = DEFAULT_SETTING;

    private LegacyColors() {
    }

    /** Applies config.yml {@code messages.obfuscated}; null or blank keeps the default. */
    static void configure(String value) {
        setting = value == null || value.isBlank() ? DEFAULT_SETTING : value.trim();
    }

    /** The {@code messages.obfuscated} setting in force, as written. */
    public static String obfuscated() {
        return setting;
    }

    /** Opening tag of the font where every obfuscated glyph pool has one width; close with {@code </font>}. */
    public static String barsFont() {
        return "<font:minecraft:alt>";
    }

    /** The bar glyph: X of {@code bars:X}, a bare character left by the old setting, else {@code i}. */
    public static String barsChar() {
        String value = setting;
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("bars:") && value.length() > 5) {
            return value.substring(5, 6);
        }
        // The renamed messages.obfuscated-character held the glyph alone.
        if (value.length() == 1) {
            return value;
        }
        return DEFAULT_BAR;
    }

    /** Legacy codes to MiniMessage with {@code &k} kept as plain obfuscation (typed nicks, chat). */
    public static String asWritten(String text) {
        return convert(text, "keep");
    }

    /** Legacy codes to MiniMessage with {@code &k} handled as {@code messages.obfuscated} says. */
    static String toMiniMessage(String text) {
        return convert(text, setting);
    }

    private static String convert(String text, String mode) {
        if (text == null || text.isEmpty() || (text.indexOf('&') < 0 && text.indexOf('§') < 0)) {
            return text == null ? "" : text;
        }
        String lower = mode.toLowerCase(Locale.ROOT);
        boolean keep = lower.equals("keep");
        boolean stop = lower.equals("stop");
        StringBuilder out = new StringBuilder(text.length() + 16);
        // Decorations opened by legacy codes: a colour code ends them, as it does in vanilla.
        Deque<String> open = new ArrayDeque<>();
        StringBuilder obfuscatedRun = null;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // MiniMessage escapes and tags pass through untouched, so an & inside a URL stays.
            if (c == '\\' && i + 1 < text.length()) {
                out.append(c).append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '<' && i + 1 < text.length() && isTagStart(text.charAt(i + 1))) {
                int end = text.indexOf('>', i);
                if (end > 0) {
                    flushRun(out, obfuscatedRun, stop);
                    obfuscatedRun = null;
                    out.append(text, i, end + 1);
                    i = end + 1;
                    continue;
                }
            }
            if ((c == '&' || c == '§') && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if (c == '&' && code == '&') {
                    appendText(out, obfuscatedRun, '&');
                    i += 2;
                    continue;
                }
                if (code == '#' && i + 8 <= text.length() && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    obfuscatedRun = endRun(out, obfuscatedRun, open, stop);
                    out.append("<#").append(text, i + 2, i + 8).append('>');
                    i += 8;
                    continue;
                }
                int colour = COLOURS.indexOf(code);
                int decoration = DECORATIONS.indexOf(code);
                if (colour >= 0 || code == 'r') {
                    obfuscatedRun = endRun(out, obfuscatedRun, open, stop);
                    out.append(colour >= 0 ? "<" + COLOUR_TAGS[colour] + ">" : "<reset>");
                    i += 2;
                    continue;
                }
                if (decoration >= 0) {
                    flushRun(out, obfuscatedRun, stop);
                    obfuscatedRun = null;
                    out.append('<').append(DECORATION_TAGS[decoration]).append('>');
                    open.push(DECORATION_TAGS[decoration]);
                    i += 2;
                    continue;
                }
                if (code == 'k') {
                    if (keep) {
                        out.append("<obfuscated>");
                        open.push("obfuscated");
                    } else if (obfuscatedRun == null) {
                        obfuscatedRun = new StringBuilder();
                    }
                    i += 2;
                    continue;
                }
            }
            appendText(out, obfuscatedRun, c);
            i++;
        }
        flushRun(out, obfuscatedRun, stop);
        return out.toString();
    }

    private static boolean isTagStart(char c) {
        return Character.isLetter(c) || c == '/' || c == '#' || c == '!';
    }

    private static void appendText(StringBuilder out, StringBuilder run, char c) {
        (run != null ? run : out).append(c);
    }

    /** Closes the legacy decorations and any obfuscated run before a colour or reset. */
    private static StringBuilder endRun(StringBuilder out, StringBuilder run, Deque<String> open, boolean stop) {
        flushRun(out, run, stop);
        while (!open.isEmpty()) {
            out.append("</").append(open.pop()).append('>');
        }
        return null;
    }

    /** One bar per obfuscated character keeps the tag close to its written width. */
    private static void flushRun(StringBuilder out, StringBuilder run, boolean stop) {
        if (run == null || run.isEmpty() || stop) {
            return;
        }
        // Spaces stay spaces, so the words of a tag keep their gaps.
        String bar = barsChar();
        StringBuilder bars = new StringBuilder();
        run.chars().forEach(ch -> bars.append(ch == ' ' ? " " : bar));
        out.append(barsFont()).append("<obfuscated>").append(bars).append("</obfuscated></font>");
    }
}
