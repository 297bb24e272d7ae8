/*
 * Converts a list into an array of char arrays through a string function, and back again.
 */
package welmevia.shared.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MicroUtil {
    public static <T> char[][] fromListByString(List<T> items, Function<T,String> toStringFn) {
        // Null or empty input gives null rather than an empty array, and a null item becomes a
        // null row.
        if(items == null || items.isEmpty()) {
            return null;
        }
        char[][] arr = new char[items.size()][];
        int i = 0;
        for(T item : items) {
            arr[i++] = item == null ? null : toStringFn.apply(item).toCharArray();
        }
        return arr;
    }
    public static <T> List<T> toList(char[][] data, Function<String,T> toItemFn) {
        // Null data gives an empty list and null rows are dropped, so a list of a, null, b comes
        // back as a, b.
        if(data == null) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(data)
            .filter(Objects::nonNull)
            .map(String::valueOf)
            .map(toItemFn)
            .collect(Collectors.toList());
    }
}
