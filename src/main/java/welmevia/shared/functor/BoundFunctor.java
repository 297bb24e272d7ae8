/*
 * Binds a fixed first argument, such as the receiver of an instance method, to another functor.
 * The reported argument types and parameters drop their first entry, and invoke prepends the
 * stored instance before delegating. Annotations and the return type come straight from the
 * wrapped functor.
 */
package welmevia.shared.functor;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.reflect.Parameter;

import java.lang.annotation.Annotation;

import org.jetbrains.annotations.Nullable;

public class BoundFunctor<T> implements Functor<T>
{
    private final Functor<T> functor;
    private final Object instance;


    public BoundFunctor(final Functor<T> functor, final Object instance)
    {
        this.functor = functor;
        this.instance = instance;
    }


    @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
    {
        return functor.getAnnotation(annType);
    }


    @Override public Class<T> getReturnType()
    {
        return functor.getReturnType();
    }


    @Override public Class[] getArgTypes()
    {
        return ArrayUtil.removeFirst(functor.getArgTypes());
    }


    @Override public Parameter[] getParameters()
    {
        return ArrayUtil.removeFirst(functor.getParameters());
    }


    @Override public T invoke(Object... args)
    {
        // For a wrapped functor taking (Foo, String), a call with ("x") becomes (instance, "x").
        final Object[] newArgs = ArrayUtil.addFirst(args,instance);
        return functor.invoke(newArgs);
    }
}
