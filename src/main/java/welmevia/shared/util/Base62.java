/*
 * Builds the digits least significant first from remainders, then reverses, so a minus appended
 * last ends up in front.
 */
package welmevia.shared.util;

/**
 * Writes numbers in base 62 (0-9, A-Z, a-z).
 */
public class Base62 {

    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String fromBase10(long value) {
        if (value == 0) {
            return "0";
        }
        final boolean negative = value < 0;
        final StringBuilder builder = new StringBuilder();
        while (value != 0) {
            // Math.abs of the remainder covers negatives, as % keeps the dividend's sign; 125
            // gives 1 then 2, reversed to 21.
            builder.append(DIGITS.charAt((int) Math.abs(value % 62)));
            value /= 62;
        }
        if (negative) {
            builder.append('-');
        }
        return builder.reverse().toString();
    }
}
