package welmevia.shared.util;

public class ControlUtil {

    /**
     * Returns whenNull when value is null, else value (SQL's IFNULL).
     */
    public static <T> T nullif(T value, T whenNull) {
        return value == null ? whenNull : value;
    }
}
