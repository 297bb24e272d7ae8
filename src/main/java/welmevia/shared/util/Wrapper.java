/*
 * Lets an object hand out another view of itself by class. unwrap returns the requested type or
 * null, and Util applies this to objects that may not implement Wrapper.
 */
package welmevia.shared.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Wrapper {

    @Nullable <T> T unwrap(@NotNull Class<T> iface);

    final class Util {

        public static <T> T unwrap(Object obj, Class<T> iface) {
            if (obj instanceof Wrapper) {
                return ((Wrapper) obj).unwrap(iface);
            }

            return null;
        }

        /**
         * Tests every argument for a direct instance before asking any to unwrap, so a later
         * direct match beats an earlier unwrap. Null entries are skipped.
         */
        public static <T> T unwrapImpl(Class<T> iface, Object... objs) {
            // first, try to find an exact match
            for (Object obj : objs) {
                if (iface.isInstance(obj)) {
                    return iface.cast(obj);
                }
            }

            // no exact match, use the unwrap() facility
            for (Object obj : objs) {
                if (obj instanceof Wrapper) {
                    T unwrappedResult = ((Wrapper) obj).unwrap(iface);
                    if (unwrappedResult != null) {
                        return unwrappedResult;
                    }
                }
            }

            return null;
        }
    }
}
