package welmevia.shared.util;

import java.util.function.Supplier;

/**
 * Null checks that also count a NullableValue reporting isNull as null.
 */
public class NullUtil {

    public static boolean isNull(Object value) {
        return value == null || value instanceof NullableValue && ((NullableValue) value).isNull();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /**
     * The supplier is only called when value is null.
     */
    public static <T> T whenNull(T value, Supplier<T> whenNull) {
        return value != null ? value : whenNull.get();
    }
}
