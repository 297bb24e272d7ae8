/*
 * Converts between a Java Collection and an SModelList through a per-element Transform to SModel.
 * The constructor taking a Transformer looks that element transform up first; after that both
 * directions map the values element by element through it.
 */
package welmevia.shared.node;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class SModelListTransform<T> extends AbstractTransform<Collection, SModel> {

    @SuppressWarnings("unchecked")
    private final Transform<T, SModel> elementTransform;

    public SModelListTransform(Transformer transformer, Class listType, Class<T> elementType) {
        // The delegated constructor stores the lookup result, so the null check right after it
        // fails at construction time, naming both types, instead of failing at the first
        // conversion.
        this(listType, transformer.findTransform(elementType, SModel.class));
        if (elementTransform == null) {
            throw new NullPointerException(String.format("No transform found for %s -> %s", elementType.getSimpleName(), SModel.class.getSimpleName()));
        }
    }

    public SModelListTransform(Class listType, Transform elementTransform) {
        super(listType, SModelList.class);
        this.elementTransform = elementTransform;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SModel fromSource(Collection list) throws TransformException {
        SModelList modelList = new SModelList();
        // A null collection becomes an empty SModelList rather than null.
        if (list == null) {
            return modelList;
        }

        for (Object elem : list) {
            modelList.add(elementTransform.fromSource((T) elem));
        }
        return modelList;
    }

    @Override
    public Collection toSource(SModel value) throws TransformException {

        // A null model maps back to an immutable empty list.
        if (SModel.isNull(value))
            return Collections.emptyList();

        if (value instanceof SModelList) {
            SModelList items = (SModelList) value;

            // The array is created with the element transform's source type, so the list from
            // Arrays.asList is backed by an array of that element class; that list is fixed-size.
            T[] arr = ArrayUtil.newArray(elementTransform.getSourceType(), items.size());
            int i = 0;
            for (SModel item : items) {
                T elem = elementTransform.toSource(item);
                arr[i++] = elem;
            }
            return Arrays.asList(arr);
        }

        // A model that is not a list is treated as one element and returned in an immutable
        // one-item list.
        T elem = elementTransform.toSource(value);
        return Collections.singletonList(elem);
    }
}
