/*
 * Converts an array to one string by converting each element with elementTransform and joining the
 * results with the separator. toSource splits the string and converts each part back into an array
 * of the element transform's source type.
 */
package welmevia.shared.transform;

import welmevia.shared.util.StringUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * SimpleArrayTransform
 * <p/>
 *
 */
public class SimpleArrayTransform extends AbstractTransform<Object[], String> {

    private final String separator;
    private final Transform<Object, String> elementTransform;

    public SimpleArrayTransform(String separator, Transform<? extends Object, String> elementTransform) {
        super(Object[].class, String.class);
        this.separator = separator;
        // The cast is unchecked: elements are passed as Object to a transform that may be typed
        // for a narrower class.
        this.elementTransform = (Transform<Object, String>) elementTransform;
    }

    public String fromSource(Object[] instance) throws TransformException {
        if (instance == null) {
            // A null array gives null, but a null string in toSource gives an empty array, so null
            // does not survive a round trip.
            return null;
        }
        List<String> strings = new ArrayList<String>(instance.length);
        for (Object item : instance) {
            String str = elementTransform.fromSource(item);
            strings.add(str);
        }
        return StringUtil.join(strings, separator);
    }

    @Override
    public Object[] toSource(String value) throws TransformException {
        if (value == null) {
            return new Object[0];
        }
        List<String> parts = StringUtil.split(value, separator, false, true);
        // Array.newInstance uses the element source type, so with String elements the result is a
        // real String[] despite the Object[] signature.
        Object[] items = (Object[]) Array.newInstance(elementTransform.getSourceType(), parts.size());
        int i = 0;
        for (String part : parts) {
            Object item = elementTransform.toSource(part);
            items[i] = item;
            i++;
        }
        return items;
    }
}
