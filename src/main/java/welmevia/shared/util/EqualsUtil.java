/*
 * Null-aware equality helpers that also compare arrays element by element, plus a pairwise form
 * for several comparisons at once.
 */
package welmevia.shared.util;

import java.lang.reflect.Array;

/**
 * Magical null safe equals.  Yes, checks both nulls when comparing.
 *
 *
 */
public class EqualsUtil {


    public static boolean notEquals(final Object left, final Object right) {
        return !equals(left, right);
    }

    /**
     * Two nulls are equal, and exactly one null is not. Two arrays are compared one level deep
     * through java.lang.reflect.Array, which boxes primitives, so int[]{1} equals Integer[]{1},
     * while nested arrays compare by their own equals. Otherwise left.equals(right) decides.
     */
    public static boolean equals(final Object left, final Object right) {
        if (left == null && right == null) {
            return true;
        } else if (left != null && right != null) {
            if (left.getClass().isArray() && right.getClass().isArray()) {
                final int leftLen = Array.getLength(left);
                final int rightLen = Array.getLength(right);
                if (leftLen != rightLen) {
                    return false;
                }
                for (int i = 0; i < leftLen; i++) {
                    final Object leftValue = Array.get(left, i);
                    final Object rightValue = Array.get(right, i);
                    if (leftValue == null ? rightValue != null : !leftValue.equals(rightValue)) {
                        return false;
                    }
                }
                return true;
            }
            return left.equals(right);
        } else {
            return false;
        }
    }

    /**
     * Same as equals, except that two nulls give false.
     */
    public static boolean equalsNotNull(final Object left, final Object right) {
        if (left == null || right == null) {
            return false;
        }
        return equals(left, right);
    }

    /**
     * (a, b, c, d) means a equals b and c equals d, stopping at the first unequal pair. No
     * arguments gives true, and an odd count throws IllegalArgumentException. Exactly two
     * arguments resolve to the two-argument overload instead.
     */
    public static boolean equals(final Object... args) {
        if (args.length == 0) {
            return true;
        }
        if (args.length % 2 == 1) {
            throw new IllegalArgumentException("Must pass in pairs");
        }
        for (int i = 0; i < args.length - 1; i += 2) {
            if (!equals(args[i], args[i + 1])) {
                return false;
            }
        }
        return true;
    }
}
