package net.lorletix.basics.core.text;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Matches text against the blocked-word list. Text and entries are compared in a normalised form
 * (lower case, accents and look-alike digits undone, punctuation as spaces) that keeps one
 * character per original character, so a hit can be censored in the text as it was typed.
 */
public final class WordFilter {

    /**
     * {@code matched} is the entry hit, or null when nothing matched.
     */
    public record Result(boolean blocked, boolean changed, String message, String matched) {
    }

    private final List<String> entries;
    private final List<String> normalisedEntries;
    private final boolean block;
    private final char censor;

    /**
     * @param block true refuses a line with a hit; false censors the hit instead
     */
    WordFilter(List<String> words, boolean block, char censor) {
        List<String> kept = new ArrayList<>();
        List<String> normalised = new ArrayList<>();
        for (String word : words) {
            String n = normalise(word).trim();
            // An entry of punctuation alone would match every gap between words.
            if (!n.isEmpty()) {
                kept.add(word.trim());
                normalised.add(n);
            }
        }
        this.entries = List.copyOf(kept);
        this.normalisedEntries = List.copyOf(normalised);
        this.block = block;
        this.censor = censor;
    }

    int size() {
        return entries.size();
    }

    /** Checks whole words, as chat and messages are checked. */
    public Result check(String text) {
        return check(text, true);
    }

    /**
     * @param wholeWords false also finds an entry inside a longer word, for names typed without
     *                   spaces
     */
    Result check(String text, boolean wholeWords) {
        String normal = normalise(text);
        char[] out = text.toCharArray();
        String first = null;
        for (int e = 0; e < normalisedEntries.size(); e++) {
            String entry = normalisedEntries.get(e);
            int from = 0;
            int at;
            while ((at = normal.indexOf(entry, from)) >= 0) {
                int end = at + entry.length();
                from = at + 1;
                if (wholeWords && (isWordChar(normal, at - 1) || isWordChar(normal, end))) {
                    continue;
                }
                if (first == null) {
                    first = entries.get(e);
                }
                for (int i = at; i < end; i++) {
                    if (out[i] != ' ') {
                        out[i] = censor;
                    }
                }
            }
        }
        if (first == null) {
            return new Result(false, false, text, null);
        }
        return block ? new Result(true, false, text, first) : new Result(false, true, new String(out), first);
    }

    /** The text as the matcher sees it: same length, one character for each typed one. */
    public String normalise(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Decomposing splits é into e and its accent; the base letter is kept.
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            char b = Character.toLowerCase(base.isEmpty() ? c : base.charAt(0));
            b = switch (b) {
                case '0' -> 'o';
                case '1' -> 'i';
                case '3' -> 'e';
                case '4', '@' -> 'a';
                case '5', '$' -> 's';
                case '7' -> 't';
                default -> b;
            };
            out.append(Character.isLetterOrDigit(b) ? b : ' ');
        }
        return out.toString();
    }

    private static boolean isWordChar(String text, int index) {
        return index >= 0 && index < text.length() && text.charAt(index) != ' ';
    }
}
