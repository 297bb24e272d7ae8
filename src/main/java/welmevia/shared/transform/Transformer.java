package welmevia.shared.transform;

import welmevia.shared.collection.TypeConverter;

/**
 * Base interface for an object that can convert values to another type using a "Transform".
 */
public interface Transformer extends TypeConverter {

    /**
     * Creates a new instance of type.
     */
    <T> T getInstance(Class<T> type);

    /**
     * Finds a transform from searchType into the given type using registered transformers. Returns null if transform does not exist.
     */
    <S, R> Transform<S, R> findTransform(Class<S> searchType, Class<R> resultType);

    /**
     * Transforms input to specified resultType using registered transformers
     *
     */
    @Override
    <S, R> R transformTo(final S input, final Class<R> resultType) throws TransformException;
}
