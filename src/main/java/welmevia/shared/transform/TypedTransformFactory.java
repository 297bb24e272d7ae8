package welmevia.shared.transform;

import welmevia.shared.reflect.ReflectUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Base interface for a class that supplies a typed Transform lazily to a TransformLocator.
 */
public abstract class TypedTransformFactory<S, R> implements TransformFactory {
    /**
     * These are the bounds that toTransform checks requested types against.
     */
    private final Class<S> sourceType;
    private final Class<R> resultType;


    protected TypedTransformFactory(final Class<S> sourceType,
                                    final Class<R> resultType){
        this.sourceType = sourceType;
        this.resultType = resultType;
    }


    final public Class<S> getSourceType(){
        return sourceType;
    }

    final public Class<R> getResultType(){
        return resultType;
    }

    @Override
    public String toString(){
        return String.format("TransformFactory(%s-%s)",sourceType.getSimpleName(), resultType.getSimpleName());
    }

    /**
     * Default implementation returns a Transform that can be used as long as sourceType and resultType are subtypes of
     * this factory's sourceType and resultType.
     *
     * @return Transform or null if incompatible
     */
    @Override
    final public Transform toTransform(@NotNull final Transformer transformer,
                                       @NotNull  final Class sourceType,
                                       @NotNull  final Class resultType){

        // Both type checks must pass; otherwise null is returned and toTransformChecked is never
        // called.
        if(  ReflectUtil.isSubType(this.sourceType, sourceType) &&
                     ReflectUtil.isSubType(this.resultType, resultType)){

            // The subclass receives the requested types, which may be narrower than this factory's
            // own.
            return toTransformChecked(transformer, sourceType, resultType);
        }
        return null;
    }

    /**
     * @param sourceType - matches with sourceType.isa(SOURCE_TYPE)
     * @param resultType - matches with resultType.isa(RESULT_TYPE)
     * @return Transform that can convert data types sourceType and resultType.
     */
    abstract public Transform toTransformChecked(@NotNull final Transformer transformer,
                                                 @NotNull  final Class<S> sourceType,
                                                 @NotNull  final Class<R> resultType);

}
