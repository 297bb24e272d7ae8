/*
 * Stores the source and result classes that a transform reports and leaves both conversion methods
 * to subclasses; toString shows the two simple class names.
 */
package welmevia.shared.transform;

public abstract class AbstractTransform<S, R> implements Transform<S, R> {

    private final Class<S> sourceType;
    private final Class<? extends R> resultType;

    protected AbstractTransform(Class<S> sourceType, Class<? extends R> resultType) {
        this.sourceType = sourceType;
        this.resultType = resultType;
    }

    @Override
    public final Class<S> getSourceType() {
        return sourceType;
    }

    @Override
    public final Class<R> getResultType() {
        // The result class is stored with a wildcard bound, so returning it as Class<R> needs this
        // unchecked cast.
        return (Class<R>) resultType;
    }

    @Override
    public String toString() {
        return String.format("Transform(%s - %s)", getSourceType().getSimpleName(), getResultType().getSimpleName());
    }
}
