/*
 * Abstract base that is both a Converter and a Comparator: subclasses supply fromSource, and
 * compare orders items by their converted values, which must be Comparable.
 */
package welmevia.shared.transform;

import java.util.Comparator;

/**
 * ConverterComparator
 * <p/>
 * 
 */  
public abstract class ConverterComparator<S,R> implements Comparator<S>, Converter<S, R> {
    @Override
    public int compare(S item1, S item2) {
        R r2; 
        try {
            R r1 = fromSource(item1);
            r2 = fromSource(item2);
            if (r1 != null) {
                return ((Comparable) r1).compareTo(r2);
            }
        } catch (TransformException e) {
            throw new RuntimeException(e);
        }
        // A null first converted value equals another null and otherwise sorts first.
        return r2 == null ? 0:-1;
    }
}
