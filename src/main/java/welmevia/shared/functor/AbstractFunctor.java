/*
 * Base for functors whose signature is fixed at construction by a name, a return type and argument
 * types; subclasses only supply invoke. It reports no annotations, and builds its parameters and
 * toString from the name and argTypes.
 */
package welmevia.shared.functor;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.util.StringUtil;

import java.lang.annotation.Annotation;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractFunctor<T> implements Functor<T>
{
    private final String name;
    private final Class<T> returnType;
    private final Class[] argTypes;


    public AbstractFunctor(final String name, final Class<T> returnType, final Class... argTypes)
    {
        this.name = name;
        // A null return type is stored as void.class, so getReturnType never returns null.
        this.returnType = (returnType != null) ? returnType : (Class<T>) void.class;
        this.argTypes = argTypes;
    }


    @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
    {
        return null;
    }


    @Override public Class<T> getReturnType()
    {
        return returnType;
    }


    @Override public Class[] getArgTypes()
    {
        // Returns the stored array itself, not a copy.
        return argTypes;
    }


    @Override public Parameter[] getParameters()
    {
        return Parameter.fromTypes(name,argTypes);
    }


    @Override public String toString()
    {
        return String.format("%s(%s)", name, StringUtil.join(argTypes,","));
    }


    @Override public abstract T invoke(Object... args);
}
