/*
 * Binds a BiConverter to explicit source and result classes. Both conversions are forwarded to it
 * unchanged, exceptions included, so this transform adds no null handling of its own.
 */
package welmevia.shared.transform;

/**
 * A transform class which uses a {@link BiConverter}
 */
public class BiConverterTransform<S, R> extends AbstractTransform<S, R> {

    private final BiConverter<S, R> converter;

    public BiConverterTransform(Class<S> sourceType, Class<R> resultType, BiConverter<S, R> converter) {
        super(sourceType, resultType);
        this.converter = converter;
    }

    @Override
    public R fromSource(S input) throws TransformException {
        return converter.fromSource(input);
    }

    @Override
    public S toSource(R value) throws TransformException {
        return converter.toSource(value);
    }
}
