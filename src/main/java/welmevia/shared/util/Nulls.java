/*
 * Returns whenNull only if item is null; otherwise returns item unchanged.
 */
package welmevia.shared.util;

public class Nulls {
    public static <T> T ifNull(T item, T whenNull) {
        if(item == null) {
            return whenNull;
        }
        return item;
    }
}
