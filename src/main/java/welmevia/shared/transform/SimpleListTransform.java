/*
 * Converts a list to one string by converting each element with elementTransform and joining the
 * results with the separator. toSource splits the string and converts each part back into a new
 * ArrayList.
 */
package welmevia.shared.transform;

import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SimpleListTransform
 * <p/>
 *
 */
public class SimpleListTransform<T> extends AbstractTransform<List, String> {
    String separator;
    Transform<T, String> elementTransform;

    public SimpleListTransform(String separator, Transform<T, String> elementTransform) {
        super(List.class, String.class);
        this.separator = separator;
        this.elementTransform = elementTransform;
    }

    public String fromSource(List instance) throws TransformException {
        if (instance == null) {
            return null;
        }
        List<String> strings = new ArrayList<String>(instance.size());
        for (Object item : instance) {
            // The cast to T is unchecked, so an element of the wrong type fails only inside
            // elementTransform.
            String str = elementTransform.fromSource((T) item);
            strings.add(str);
        }
        return StringUtil.join(strings, separator);
    }

    @Override
    public List<T> toSource(String value) throws TransformException {
        if (value == null) {
            // A null string yields the immutable shared empty list rather than a new ArrayList, so
            // callers cannot add to it.
            return Collections.emptyList();
        }
        List<String> parts = StringUtil.split(value, separator, false, true);
        List<T> items = new ArrayList<T>(parts.size());
        for (String part : parts) {
            T item = elementTransform.toSource(part);
            items.add(item);
        }
        return items;
    }

}
