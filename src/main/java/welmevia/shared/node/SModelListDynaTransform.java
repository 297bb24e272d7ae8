/*
 * Turns an iterable source value into an SModelList by converting each element to SModel through a
 * shared Transformer. Like DynaTransform it works only from source to result; toSource throws.
 */
package welmevia.shared.node;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.transform.PartialTransform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

public class SModelListDynaTransform<T> implements PartialTransform<T, SModelList> {

    private final Transformer transformer;
    private final Class<T> sourceType;

    public SModelListDynaTransform(Transformer transformer, Class<T> sourceType) {
        this.transformer = transformer;
        this.sourceType = sourceType;
    }

    @Override
    public boolean hasFromSourceConvertion() {
        return true;
    }

    @Override
    public boolean hasToSourceConvertion() {
        // Returns false to match toSource, which throws instead of rebuilding the source.
        return false;
    }

    @Override
    public Class<T> getSourceType() {
        return sourceType;
    }

    @Override
    public Class<SModelList> getResultType() {
        return SModelList.class;
    }

    @Override
    public SModelList fromSource(T value) throws TransformException {
        SModelList modelList = new SModelList();

        // CollectionUtil.iterate decides how the source value is walked; each element is converted
        // on its own, so a source of three objects gives three add calls, and a failing element
        // aborts the whole conversion with the Transformer's exception.
        for (Object elem : CollectionUtil.iterate(value)) {
            modelList.add(transformer.transformTo(elem, SModel.class));
        }
        return modelList;
    }

    @Override
    public T toSource(SModelList value) throws TransformException {
        throw new UnsupportedOperationException("asymetric transform");
    }

    @Override
    public String toString() {
        return String.format("Dyna(%s(*) -> %s)", getSourceType().getSimpleName(), getResultType().getSimpleName());
    }
}
