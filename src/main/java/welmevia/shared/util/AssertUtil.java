/*
 * Argument-check helpers that each throw IllegalArgumentException when their condition fails and
 * return silently otherwise. Most messages embed the values involved, so a failure reads like
 * "count: expected "1" == "2"".
 */
package welmevia.shared.util;

import welmevia.shared.functor.Fn0;
import welmevia.shared.reflect.ReflectUtil;

import java.util.Arrays;

@SuppressWarnings("unused")
public class AssertUtil {
    /** Fail if value is empty (after trim) or null */
    public static void assertNotEmpty(String test, String message) {
        if (test == null || test.trim().length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotNull(Object test, String message) {
        if (test == null) {
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * The message is only built when the check fails; if building it throws, that exception
     * becomes the cause of the IllegalArgumentException instead.
     */
    public static void assertNotNull(Object test, Fn0<String> message) {
        if (test == null) {
            String text;
            try {
                text = message.invoke();
            } catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
            throw new IllegalArgumentException(text);

        }
    }

    public static void assertNull(Object test, String message) {
        if (test != null) {
            throw new IllegalArgumentException(message);
        }
    }


    public static void assertFalse(boolean test, String message) {
        assertTrue(!test,message);
    }

    public static void assertTrue(boolean test, String message) {
        if (!test) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Compares each valid value against test by equals and stops at the first match; with no valid
     * values it always fails, and assertIn("b", "a", "c") fails with "\"b\" must be in set [a,
     * c]".
     */
    public static void assertIn(Object test, Object... validValues) {
        for (Object validValue : validValues) {
            if(validValue.equals(test)){
                return;
            }
        }
        throw new IllegalArgumentException(String.format("\"%s\" must be in set %s", test, Arrays.toString(validValues)));
    }

    public static void assertTypeEquals(Class requireType, Class testType) {
        if (!requireType.equals(testType)) {
            throw new IllegalArgumentException(String.format("Wrong Type, expected \"%s\", found \"%s\""
                    , requireType.getSimpleName()
                    , testType.getSimpleName()));
        }
    }

    /**
     * A null instance passes; a Class passed as the instance is checked as that type rather than
     * as Class itself.
     */
    public static void assertTypeIs(Class requireType, Object instance) {
        if (instance == null) {
            return;
        }
        if (instance instanceof Class) {
            assertTypeIs(requireType, (Class) instance);
            return;
        }
        assertTypeIs(requireType, instance.getClass());
    }

    public static void assertTypeIs(Class requireType, Class testType) {
        // Which subtypes are accepted is decided by ReflectUtil.isSameType.
        if (!ReflectUtil.isSameType(requireType, testType)) {
            throw new IllegalArgumentException(String.format("Wrong Type, expected (or subclass) \"%s\", found \"%s\""
                    , requireType.getSimpleName()
                    , testType.getSimpleName()));
        }
    }

    /**
     * Unlike assertTypeIs, a null instance fails here.
     */
    public static void assertTypeIsAndNotNull(Class requireType, Object instance) {
        if (instance == null) {
            throw new IllegalArgumentException(String.format("Wrong Type, expected (or subclass) \"%s\", but was null"
                    , requireType.getSimpleName()));
        }
        assertTypeIs(requireType, instance);
    }

    public static void assertEquals(Object expected, Object test, String subject) {
        // expected must be non-null since its equals is called; assertNotEquals instead compares
        // through EqualsUtil.equals.
        if (!expected.equals(test)) {
            throw new IllegalArgumentException(String.format("%s: expected \"%s\" == \"%s\"", subject, expected, test));
        }
    }

    public static void assertNotEquals(Object expected, Object test, String subject) {
        if (EqualsUtil.equals(expected, test)) {
            throw new IllegalArgumentException(String.format("%s: expected \"%s\" != \"%s\"", subject, expected, test));
        }
    }

    public static void assertEqualsOrNull(Object expected, Object test, String subject) {
        // A null test passes; any other value must equal expected.
        if (test != null && !expected.equals(test)) {
            throw new IllegalArgumentException(String.format("%s: expected \"%s\" got \"%s\"", subject, expected, test));
        }
    }

    public static <T extends Comparable> void assertLessThan(T left, T right, String message) {
        // Strict: equal values fail, as compareTo returns 0.
        if (left.compareTo(right) >= 0) {
            throw new IllegalArgumentException(String.format("%s: %s < %s Failed", message, left, right));
        }
    }

    public static <T extends Comparable> void assertGreaterThan(T left, T right, String message) {
        if (left.compareTo(right) <= 0) {
            throw new IllegalArgumentException(String.format("%s: %s > %s Failed", message, left, right));
        }
    }

    public static <T extends Comparable> void assertMin(int expectedMin, int test, String message) {
        // Passes when test is at least expectedMin, so assertMin(3, 2, "size") fails with "size:
        // min(3) > 2 Failed".
        if (expectedMin > test) {
            throw new IllegalArgumentException(String.format("%s: min(%s) > %s Failed", message, expectedMin, test));
        }
    }
}
