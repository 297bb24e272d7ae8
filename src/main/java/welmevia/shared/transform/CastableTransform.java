/*
 * Converts by unchecked cast only, returning the same object in both directions. Because generics
 * are erased, a value of the wrong type is not rejected here; a ClassCastException appears later,
 * where a caller uses the value as the declared type.
 */
package welmevia.shared.transform;

/**
 * Castable class..
 *
 */
public class CastableTransform<S, R> implements Transform<S, R> {

    private final Class<S> sourceType;
    private final Class<R> resultType;

    public CastableTransform(Class<S> sourceType, Class<R> resultType) {
        this.sourceType = sourceType;
        this.resultType = resultType;
    }

    @Override
    public Class<S> getSourceType() {
        return sourceType;
    }

    @Override
    public Class<R> getResultType() {
        return resultType;
    }

    @Override
    public R fromSource(S instance) {
        return (R) instance;
    }

    @Override
    public S toSource(R value) throws TransformException {
        return (S) value;
    }
}
