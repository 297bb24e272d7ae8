/*
 * A fixed-answer transform: fromSource ignores its argument and returns the stored result, and
 * toSource returns the stored source.
 */
package welmevia.shared.transform;

/**
 * Wraps passed result and returns it when fromSource is called.
 */
public class TransformValueWrapper<S, R> extends AbstractTransform<S, R> {

    final private S source;
    final private R result;

    /**
     * instance of type must be passed
     */
    public static <S, R> TransformValueWrapper<S,R> wrapResult(Class<S> sourceType, R result){

        // The result type comes from result.getClass(), so result must not be null; source is null
        // here, so toSource returns null for every wrapper built this way.
        return new TransformValueWrapper<S, R>(sourceType,(Class<R>) result.getClass(), null, result);
    }

    private TransformValueWrapper(Class<S> sourceType, Class<R> resultType, S source, R result){
        super(sourceType, resultType);
        this.source = source;
        this.result = result;
    }

    @Override
    public R fromSource(S instance) throws TransformException {
        return result;
    }

    @Override
    public S toSource(R value) throws TransformException {
        return source;
    }
}
