/*
 * Chains two transforms. fromSource runs primary and then secondary on the intermediate value, and
 * toSource runs secondary first and then primary. A direction counts as available only if each
 * part that is a PartialTransform supports it; parts that are not partial are treated as
 * supporting both. A TransformException from either step is rewrapped with this composite's
 * toString as its message.
 */
package welmevia.shared.transform;

/**
 * Defines composite transform which could be constructed from two different
 * transforms.
 */
public class CompositeTransform<S, R> implements PartialTransform<S, R> {

    /**
     * Member variables.
     */
    private final Transform<S, Object> primary;
    private final Transform<Object, R> secondary;

    /**
     * M ties the first transform's result type to the second's source type at compile time. Both
     * are then stored through unchecked casts, so that link is not checked again at run time.
     */
    public <M> CompositeTransform(Transform<S, M> sourceT, Transform<M, R> resultT) {
        this.primary = (Transform<S, Object>) sourceT;
        this.secondary = (Transform<Object, R>) resultT;
    }

    /**
     * Returns first transform.
     */
    public Transform getFirstTransform() {
        return primary;
    }

    /**
     * Returns second transform.
     */
    public Transform getSecondTransform() {
        return secondary;
    }

    /**
     * Returns explicet source type of result transform.
     */
    @Override
    public Class<S> getSourceType() {
        return primary.getSourceType();
    }

    /**
     * Returns the intermediate type.
     */
    public Class getIntermediateType() {
        return primary.getResultType();
    }

    /**
     * Returns the result type of the transform.
     */
    @Override
    public Class<R> getResultType() {
        return secondary.getResultType();
    }

    @Override
    public boolean hasFromSourceConvertion() {
        // E.g. an AbstractPartialTransform left at S_R as either part keeps this true, but makes
        // hasToSourceConvertion false.
        if (primary instanceof PartialTransform) {
            if (!((PartialTransform) primary).hasFromSourceConvertion()) {
                return false;
            }
        }

        if (secondary instanceof PartialTransform) {
            if (!((PartialTransform) secondary).hasFromSourceConvertion()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean hasToSourceConvertion() {
        if (primary instanceof PartialTransform) {
            if (!((PartialTransform) primary).hasToSourceConvertion()) {
                return false;
            }
        }

        if (secondary instanceof PartialTransform) {
            if (!((PartialTransform) secondary).hasToSourceConvertion()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public R fromSource(S instance) throws TransformException {
        try {
            Object temp = primary.fromSource(instance);
            return secondary.fromSource(temp);
        } catch (TransformException ex) {
            // Only TransformException is wrapped, with a message such as "Transform(Boolean -
            // Integer - String)"; runtime exceptions such as NullPointerException pass through
            // unchanged.
            throw new TransformException("" + this, ex);
        }
    }

    @Override
    public S toSource(R value) throws TransformException {
        try {
            // Reverse order: secondary maps the final value back to the intermediate type, which
            // primary then maps back to the source type.
            Object temp = secondary.toSource(value);
            return primary.toSource(temp);
        } catch (TransformException ex) {
            throw new TransformException("" + this, ex);
        }
    }

    @Override
    public String toString() {
        // The middle name is the intermediate type, taken from the first transform's result type.
        return String.format("Transform(%s - %s - %s)",
                             primary.getSourceType().getSimpleName(),
                             primary.getResultType().getSimpleName(),
                             secondary.getResultType().getSimpleName()
        );
    }
}
