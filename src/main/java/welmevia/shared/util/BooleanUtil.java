/*
 * Null-tolerant tests on Boolean values, in which null counts as neither true nor false: isTrue
 * and isFalse both reject it, while isNotTrue and isNotFalse both accept it. The all and any
 * variants apply these tests to each element.
 */
package welmevia.shared.util;

import java.util.Collection;

import org.apache.log4j.Logger;

public class BooleanUtil {
    @SuppressWarnings("unused")
    private static Logger log = Logger.getLogger(BooleanUtil.class);

    public static boolean isTrue(Boolean in) {
        return (in != null && in);
    }

    public static boolean isNotTrue(Boolean in) {
        return (in == null || !in);
    }

    public static boolean isFalse(Boolean in) {
        return (in != null && !in);
    }

    public static boolean isNotFalse(Boolean in) {
        return (in == null || in);
    }

    /**
     * An empty argument list gives true; any null element makes the result false.
     */
    public static boolean isTrueAll(final Boolean... bs) {
        for (Boolean b : bs) {
            if (!isTrue(b)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTrueAll(final Collection<Boolean> bs) {
        for (Boolean b : bs) {
            if (!isTrue(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty argument list gives false.
     */
    public static boolean isTrueAny(final Boolean... bs) {
        for (Boolean b : bs) {
            if (isTrue(b)) {
                return true;
            }
        }
        return
                false;
    }

    public static boolean isFalseAny(final Boolean... bs) {
        for (Boolean b : bs) {
            if (isFalse(b)) {
                return true;
            }
        }
        return false;
    }


    public static boolean isFalseAll(final Boolean... bs) {
        for (Boolean b : bs) {
            if (!isFalse(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Differs from isFalseAll only for null: isFalseAll(false, null) is false while this returns
     * true.
     */
    public static boolean isFalseOrNullAll(final Boolean... bs) {
        for (Boolean b : bs) {
            if (b != null && b) {
                return false;
            }
        }
        return true;
    }


}
