package net.lorletix.basics.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/** Amounts typed by players or written in configs. */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** The amount, or null when the text is not a plain decimal number. Negatives pass through. */
    public static BigDecimal parseAmount(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Grouped for the locale with exactly {@code decimals} decimals, e.g. 1,234 for 0 and US. */
    public static String format(BigDecimal value, int decimals, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
