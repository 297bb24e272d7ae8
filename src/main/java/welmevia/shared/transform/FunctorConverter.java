/*
 * Wraps a Functor as a Converter. The constructors accept only functors that take exactly one
 * argument and return a value. fromSource invokes the functor with the input and casts the result.
 */
package welmevia.shared.transform;

import welmevia.shared.functor.Functor;
import welmevia.shared.reflect.ReflectUtil;

/**
 * FunctorConverter
 * <p/>
 * 
 */
public class FunctorConverter<S,R> implements Converter<S,R> {
    private final Functor functor;

    /**
     * Rejects a void return, zero arguments or more than one argument with
     * IllegalArgumentException, so the input always fills the functor's single argument.
     */
    public FunctorConverter(Functor functor) {
        this.functor = functor;
        if(ReflectUtil.isVoid(functor.getReturnType())){
            throw new IllegalArgumentException(String.format("Functor(%s) returns Void",functor));
        }
        if(functor.getArgTypes().length == 0){
            throw new IllegalArgumentException(String.format("Functor(%s) does not take any args",functor));
        }
        if(functor.getArgTypes().length > 1){
            throw new IllegalArgumentException(String.format("Functor(%s) does take too many args (%s)",functor,functor.getArgTypes().length));
        }
    }

    /**
     * Also requires the functor's argument type to equal sourceType exactly, and its return type
     * to pass ReflectUtil.isSubType against resultType.
     */
    public FunctorConverter(Functor functor, Class<S> sourceType, Class<R> resultType) {
        this(functor);
        if(!ReflectUtil.isSubType(resultType, functor.getReturnType())){
            throw new IllegalArgumentException(String.format("Functor(%s) returns %s, expected %s",functor,functor.getReturnType(),resultType));
        }
        if(!functor.getArgTypes()[0].equals(sourceType)){
            throw new IllegalArgumentException(String.format("Functor(%s) arg %s, expected %s",functor,functor.getArgTypes()[0],sourceType));
        }

    }


    @SuppressWarnings({"unchecked"})
    @Override
    public R fromSource(S input) {
        // The cast is unchecked, so a mismatched return type surfaces only where the caller uses
        // the result.
        return (R) functor.invoke(input);
    }
}
