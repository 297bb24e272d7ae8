/*
 * Swaps the direction of a wrapped transform: fromSource calls its toSource, toSource calls its
 * fromSource, and source and result types are exchanged.
 */
package welmevia.shared.transform;

/**
 * InvertTransform
 * <p/>
 *
 */
public class InvertTransform<S, R> implements PartialTransform<S, R> {

    /**
     * Static form of the constructor that infers the swapped type parameters from the given
     * transform.
     */
    public static <S, R> InvertTransform<R, S> invert(Transform<S, R> transform) {
        return new InvertTransform<R, S>(transform);
    }

    private final Transform<R, S> transform;

    public InvertTransform(Transform<R, S> transform) {
        this.transform = transform;
        // The constructor throws on null, so no instance ever holds a null transform.
        if (transform == null) {
            throw new NullPointerException("transform is null");
        }
    }
    public Transform getInnerTransform(){
        return transform;
    }
    @Override
    public Class<S> getSourceType() {
        return transform.getResultType();
    }

    @Override
    public Class<R> getResultType() {
        return transform.getSourceType();
    }

    @Override
    public boolean hasFromSourceConvertion() {
        // A plain Transform counts as two-way; for a PartialTransform, its reverse ability becomes
        // this forward ability, and the method below mirrors that.
        return !(transform instanceof PartialTransform) || (((PartialTransform) transform).hasToSourceConvertion());
    }

    @Override
    public boolean hasToSourceConvertion() {
        return !(transform instanceof PartialTransform) || (((PartialTransform) transform).hasFromSourceConvertion());
    }

    @Override
    public R fromSource(S instance) throws TransformException {
        return transform.toSource(instance);
    }

    @Override
    public S toSource(R value) throws TransformException {
        return transform.fromSource(value);
    }

    @Override
    public String toString() {
        return String.format("Invert(%s)", transform);
    }
}
