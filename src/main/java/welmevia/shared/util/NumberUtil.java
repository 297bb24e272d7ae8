/*
 * Converts, classifies and adds boxed numbers of mixed types.
 */
package welmevia.shared.util;

import welmevia.shared.reflect.ReflectUtil;

public class NumberUtil {

    /**
     * Converts between number types
     */
    public static <T extends Number> T convert(Number input, Class<T> type) {
        // Each wrapper class and its primitive class are matched together, and narrowing truncates
        // or wraps: 3.9 to Integer gives 3, and 300 to Byte gives 44. Any other target, such as
        // BigDecimal, throws an IllegalArgumentException.
        if (
            Integer.class.isAssignableFrom(type) ||
            int.class.isAssignableFrom(type)
        ) {
            return (T)new Integer(input.intValue());
        } else if (
            Long.class.isAssignableFrom(type) ||
            long.class.isAssignableFrom(type)
        ) {
            return (T)new Long(input.longValue());
        } else if (
            Float.class.isAssignableFrom(type) ||
            float.class.isAssignableFrom(type)
        ) {
            return (T)new Float(input.floatValue());
        } else if (
            Double.class.isAssignableFrom(type) ||
            double.class.isAssignableFrom(type)
        ) {
            return (T)new Double(input.doubleValue());
        } else if (
            Short.class.isAssignableFrom(type) ||
            short.class.isAssignableFrom(type)
        ) {
            return (T)new Short(input.shortValue());
        } else if (
            Byte.class.isAssignableFrom(type) ||
            byte.class.isAssignableFrom(type)
        ) {
            return (T)new Byte(input.byteValue());
        } else {
            throw new IllegalArgumentException("Unknown type: "+type);
        }
    }

    public static boolean isNumberType(Class type) {
        type = ReflectUtil.classForPrimitiveType(type);
        return (Number.class.isAssignableFrom(type));
    }

    /**
     * A null value gives false.
     */
    public static boolean isGreaterThen(Integer value, int test) {
        return (value!=null && value > test);
    }

    /**
     * Returns null if either argument is null
     */
    public static Number add(Number a, Number b) {
        // The result takes the widest type present, in the order Double, Float, Long, Integer, so
        // Integer 2 plus Long 3 gives Long 5. When none of these types is present, as with two
        // Shorts, the sum is a Double. Integer sums wrap on overflow.
        if (a == null || b == null) {
            return null;
        } else if (a instanceof Double || b instanceof Double) {
            return a.doubleValue()+b.doubleValue();
        } else if (a instanceof Float || b instanceof Float) {
            return a.floatValue()+b.floatValue();
        } else if (a instanceof Long || b instanceof Long) {
            return a.longValue()+b.longValue();
        } else if (a instanceof Integer || b instanceof Integer) {
            return a.intValue()+b.intValue();
        } else {
            return a.doubleValue()+b.doubleValue();
        }
    }

    /**
     * Only Float and Double count as decimal; a BigDecimal gives false.
     */
    public static boolean isDecimal(Number a) {
        return (a instanceof Float)||(a instanceof Double);
    }
}
