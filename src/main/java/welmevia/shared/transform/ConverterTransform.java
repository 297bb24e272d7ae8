/*
 * Builds a Transform from up to two Converters, one per direction, plus the declared source and
 * result classes. The has methods report which directions exist by checking each converter for
 * null, so callers can test before converting. toSource fails with TransformException when no
 * reverse converter was given, while fromSource delegates with no such check.
 */
package welmevia.shared.transform;

/**
 * A Simple Transform to go from T to S and from S to T
 * <p/>
 * 
 */
public class ConverterTransform<S, T> implements PartialTransform<S, T> {
    private final Class<S> sourceType;
    private final Class<T> resultType;
    private final Converter<S, T> fromSourceConverter;
    private final Converter<T, S> toSourceConverter;
    
    /**
     * Leaves the reverse converter null, which makes this a one-way transform.
     */
    public ConverterTransform(Class<S> sourceType, Class<T> resultType, Converter<S,T> fromSourceConverter) {
        this(sourceType,resultType, fromSourceConverter, null);
    }

    public ConverterTransform(Class<S> sourceType, Class<T> resultType, Converter<S,T> fromSourceConverter, Converter<T,S> toSourceConverter) {
        this.sourceType = sourceType;
        this.resultType = resultType;
        this.fromSourceConverter = fromSourceConverter;
        this.toSourceConverter = toSourceConverter;
    }

    @Override
    public boolean hasFromSourceConvertion() {
        return (fromSourceConverter != null);
    }

    @Override
    public boolean hasToSourceConvertion() {
        return (toSourceConverter != null);
    }

    @Override
    public Class<S> getSourceType() {
        return sourceType;
    }

    @Override
    public Class<T> getResultType() {
        return resultType;
    }

    @Override
    public T fromSource(S instance) throws TransformException {
        return fromSourceConverter.fromSource(instance);
    }

    @Override
    public S toSource(T value) throws TransformException {
        if(toSourceConverter == null){
            // The message uses simple names: with source String and result Integer it reads "No
            // Converter defined for toSource(Integer)->String".
            throw new TransformException(String.format("No Converter defined for toSource(%s)->%s",resultType.getSimpleName(),sourceType.getSimpleName() ));
        }
        return toSourceConverter.fromSource(value);
    }

    @Override
    public String toString() {
        String fromSourceToken = hasFromSourceConvertion() ? ">":"";
        String toSourceToken = hasToSourceConvertion() ? "<":"";
        // With source String, result Integer and both converters this prints
        // "ConverterTransform(String <-> Integer)"; a forward-only transform prints
        // "ConverterTransform(String -> Integer)".
        return String.format("ConverterTransform(%s %s-%s %s)", sourceType.getSimpleName(), toSourceToken, fromSourceToken,resultType.getSimpleName());
    }
}
