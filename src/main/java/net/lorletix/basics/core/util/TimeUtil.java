package net.lorletix.basics.core.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as people write them in configs, commands and kit files: {@code 30s}, {@code 5m},
 * {@code 2h30m}, {@code 7d}, {@code 250ms}, {@code perm}. {@link #format} writes the same
 * notation, so its output always parses back.
 */
public final class TimeUtil {

    /**
     * "Forever". A thousand years rather than a huge value, because callers add
     * {@code toMillis()} to the current time and a near-{@code Long.MAX_VALUE} would overflow.
     */
    public static final Duration PERMANENT = Duration.ofDays(365_000L);

    /** One number and its unit; "ms" is listed before "m" so 10ms is not read as 10 minutes. */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)");

    private static final long[] UNIT_MILLIS = {86_400_000L, 3_600_000L, 60_000L, 1_000L};
    private static final String[] UNIT_NAMES = {"d", "h", "m", "s"};

    private TimeUtil() {
    }

    /**
     * Reads a duration, or null when the text is not one. A bare number counts as seconds (YAML
     * turns {@code 30} into a number before it gets here).
     */
    public static Duration parse(String text) {
        if (text == null) return null;
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        if (s.equals("perm") || s.equals("permanent")) return PERMANENT;
        if (s.chars().allMatch(Character::isDigit)) {
            return s.length() > 12 ? null : Duration.ofSeconds(Long.parseLong(s));
        }
        Matcher m = PART.matcher(s);
        long millis = 0;
        int end = 0;
        while (m.find()) {
            // Anything between two parts other than spaces makes the whole text invalid.
            if (!s.substring(end, m.start()).isBlank() || m.group(1).length() > 12) return null;
            long amount = Long.parseLong(m.group(1));
            long unit = switch (m.group(2)) {
                case "ms" -> 1L;
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                default -> 86_400_000L;
            };
            try {
                millis = Math.addExact(millis, Math.multiplyExact(amount, unit));
            } catch (ArithmeticException tooLong) {
                return null;
            }
            end = m.end();
        }
        if (end == 0 || !s.substring(end).isBlank()) return null;
        return Duration.ofMillis(millis);
    }

    public static Duration parseOr(String text, Duration fallback) {
        Duration parsed = parse(text);
        return parsed == null ? fallback : parsed;
    }

    /** Every non-zero unit, largest first, e.g. {@code 1d 2h 5s}. */
    public static String format(Duration duration) {
        return format(duration, Integer.MAX_VALUE);
    }

    /** At most {@code maxUnits} of the largest non-zero units, e.g. {@code 2h 30m} for 2. */
    public static String format(Duration duration, int maxUnits) {
        if (duration == null) return "0s";
        if (isPermanent(duration)) return "permanent";
        // Remaining times computed as expiry - now can be slightly negative; show them as zero.
        return formatMillis(Math.max(0L, duration.toMillis()), maxUnits);
    }

    public static String formatMillis(long millis) {
        return formatMillis(millis, Integer.MAX_VALUE);
    }

    private static String formatMillis(long millis, int maxUnits) {
        if (millis <= 0) return "0s";
        // Below one second the seconds would read 0s, which hides a real wait.
        if (millis < 1_000L) return millis + "ms";
        StringBuilder out = new StringBuilder();
        long rest = millis;
        int used = 0;
        for (int i = 0; i < UNIT_MILLIS.length && used < maxUnits; i++) {
            long amount = rest / UNIT_MILLIS[i];
            if (amount == 0) continue;
            rest -= amount * UNIT_MILLIS[i];
            if (out.length() > 0) out.append(' ');
            out.append(amount).append(UNIT_NAMES[i]);
            used++;
        }
        return out.toString();
    }

    /** Server ticks (50 ms each), rounded down. */
    public static long toTicks(Duration duration) {
        return duration.toMillis() / 50L;
    }

    public static boolean isPermanent(Duration duration) {
        return duration.compareTo(PERMANENT) >= 0;
    }
}
