/*
 * Holds the marker that Value.nullValue defaults to; nullValueIsDefined is false for null or for
 * that marker.
 */
package welmevia.shared.transform;

public class ValueAnnotationHelper {
    public static final String MAGIC_NULL = "@null@";

    public static final Boolean nullValueIsDefined(String nullValue) {
        return nullValue != null && !MAGIC_NULL.equals(nullValue);
    }
}
