/*
 * Base for transforms that support only some conversion directions. The Direction fixed at
 * construction decides what hasFromSourceConvertion and hasToSourceConvertion report, and callers
 * such as CompositeTransform and the annotation lookup check those flags before using a direction.
 * Both conversion methods throw UnsupportedOperationException until a subclass overrides the ones
 * its Direction allows.
 */
package welmevia.shared.transform;

public class AbstractPartialTransform<S, R> extends AbstractTransform<S, R> implements PartialTransform<S, R> {

    private final Direction direction;

    enum Direction {
        S_R, R_S, BOTH, NONE
    }

    public AbstractPartialTransform(Class<S> sourceType, Class<? extends R> resultType) {
        // Defaults to S_R, so only the source-to-result direction is reported as available.
        this(sourceType, resultType, Direction.S_R);
    }

    public AbstractPartialTransform(Class<S> sourceType, Class<? extends R> resultType, Direction direction) {
        super(sourceType, resultType);
        this.direction = direction;
    }

    @Override
    public final boolean hasFromSourceConvertion() {
        // NONE and R_S both report false here; with NONE neither direction is reported.
        return direction == Direction.S_R || direction == Direction.BOTH;
    }

    @Override
    public final boolean hasToSourceConvertion() {
        return direction == Direction.R_S || direction == Direction.BOTH;
    }

    @Override
    public R fromSource(S instance) throws TransformException {
        throw new UnsupportedOperationException();
    }

    @Override
    public S toSource(R value) throws TransformException {
        throw new UnsupportedOperationException();
    }

}
