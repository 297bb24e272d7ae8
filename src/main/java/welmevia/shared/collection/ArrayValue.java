package welmevia.shared.collection;

/**
 * An array of values that compares by content, so it can serve as a map or set key where a raw
 * array would compare by identity.
 */
public class ArrayValue extends Tuple {

    public ArrayValue(Object[] values) {
        super(values);
    }
}
