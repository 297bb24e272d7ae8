/*
 * Adapts a Transformer into a one-way PartialTransform that accepts any object and asks the
 * Transformer for the fixed result type given at construction. Only the source-to-result direction
 * exists, and the reverse call throws.
 */
package welmevia.shared.node;

import welmevia.shared.transform.PartialTransform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

import java.util.List;

public class DynaTransform<R> implements PartialTransform<Object, R> {

    private final Transformer transformer;
    private final Class<R> resultType;

    public DynaTransform(Transformer transformer, Class<R> resultType) {
        this.transformer = transformer;
        this.resultType = resultType;
    }

    @Override
    public boolean hasFromSourceConvertion() {
        // The flags report one-way support, so callers that check hasToSourceConvertion before
        // calling toSource never reach the exception below.
        return true;
    }

    @Override
    public boolean hasToSourceConvertion() {
        return false;
    }

    @Override
    public Class<Object> getSourceType() {
        return Object.class;
    }

    @Override
    public Class<R> getResultType() {
        return resultType;
    }

    @Override
    public R fromSource(Object item) throws TransformException {
        // The conversion is handed to the Transformer unchanged, so its TransformException reaches
        // the caller as is.
        return transformer.transformTo(item, resultType);
    }

    @Override
    public List toSource(R value) throws TransformException {
        throw new UnsupportedOperationException("asymmetric transform");
    }

    @Override
    public String toString() {
        return String.format("Dyna(* -> %s)", getResultType().getSimpleName());
    }

}
