/*
 * Orders items by converting both with a Converter and comparing the converted values, which must
 * implement Comparable.
 */
package welmevia.shared.transform;

import java.util.Comparator;

public class ConverterAsComparable<S,R> implements Comparator<S>{
    private final Converter<S,R> converter;

    public ConverterAsComparable(Converter<S, R> converter) {
        this.converter = converter;
    }

    @Override
    public int compare(S item1, S item2) {
        R r2; 
        try {
            R r1 = converter.fromSource(item1);
            r2 = converter.fromSource(item2);
            if (r1 != null) {
                return ((Comparable) r1).compareTo(r2);
            }
        } catch (TransformException e) {
            throw new RuntimeException(e);
        }
        // Reached only when the first converted value is null: two nulls compare equal, otherwise
        // the null one sorts first.
        return r2 == null ? 0:-1;
    }
}
