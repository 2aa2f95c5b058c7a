/*
 * Turns chart values into US-locale strings: two-decimal floats, signed percentages, and longs
 * shortened with a ten-thousand or hundred-million suffix. stripZeros trims trailing fractional
 * zeros for both toStripFloat and toShortNumber.
 */
package com.elleno.onetalk.fix;

import java.util.Locale;

public class ChartFormater {
    private static final String LABEL_TEN_THOUSAND = "万";
    private static final String LABEL_HUNDRED_MILLION = "亿";
    private static final String FORMAT_FLOAT = "%.2f";
    private static final String FORMAT_FLOAT_WITH_SIGN = "%+.2f";
    private static final String FORMAT_PERCENT = "%%";

    /**
     * True for positive values and +0.0f, whose 1/f is +Infinity; -0.0f yields -Infinity and NaN
     * fails both tests, so both give false.
     */
    public static boolean signum(float f) {
        return (f == 0.0f ? 1 / f > 0.0f : f > 0.0f);
    }

    /**
     * Only text with a decimal point is trimmed, so "100" stays whole; "12.50" becomes "12.5" and
     * "3.00" also drops the dot, giving "3".
     */
    private static String stripZeros(String result) {
        if (result.indexOf('.') != -1) {
            int len = result.length();
            int i = len - 1;
            while (result.charAt(i) == '0') i--;
            if (result.charAt(i) == '.') i--;
            if (len - 1 != i) result = result.substring(0, i + 1);
        }
        return result;
    }

    public static String toNiceFloat(float f) {
        return String.format(Locale.US, FORMAT_FLOAT, f);
    }

    public static String toStripFloat(float f) {
        String result = String.format(Locale.US, FORMAT_FLOAT, f);
        return stripZeros(result);
    }

    public static String toPercent(float f) {
        // Zero, including -0.0f, skips the signed format that would print "+0.00%"; 0.1234f gives
        // "+12.34%".
        if (f == 0.0f) return "0.00%";
        return String.format(Locale.US, FORMAT_FLOAT_WITH_SIGN + FORMAT_PERCENT, f * 100.0f);
    }

    public static String toShortNumber(long l) {
        String result;
        // Example: 123456789 divides to 1.23456789, formats as "1.23", then gets the
        // hundred-million suffix.
        if (l >= 1.0e8 || l <= -1.0e8) {
            double d = (double) l;
            d /= 1.0e8;
            result = stripZeros(String.format(Locale.US,
                    ChartFormater.FORMAT_FLOAT, d)) + ChartFormater.LABEL_HUNDRED_MILLION;
        } else if (l >= 1.0e4 || l <= -1.0e4) {
            // Example: 15000 gives 1.5, "1.50", then "1.5" plus the ten-thousand suffix.
            float f = (float) l;
            f /= 1.0e4f;
            result = stripZeros(String.format(Locale.US,
                    ChartFormater.FORMAT_FLOAT, f)) + ChartFormater.LABEL_TEN_THOUSAND;
        } else {
            result = String.valueOf(l);
        }
        return result;
    }

}
