/*
 * Exposes a constructor as a functor whose return type is the declaring class and whose invoke
 * creates a new instance. Access checks are switched off once at construction, so non-public
 * constructors can be used. Every failure from newInstance is rethrown as a ReflectionException.
 * This covers the checked reflection exceptions and any other exception, and each carries the
 * declaring class, the constructor name and the arguments.
 */
package welmevia.shared.functor;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.ReflectionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

public class ConstructorFunctor<T> implements Functor<T>
{
    private final Constructor<T> constructor;


    public ConstructorFunctor(final Constructor<T> constructor)
    {
        this.constructor = constructor;
        if (!constructor.isAccessible())
        {
            constructor.setAccessible(true);
        }
    }


    public Constructor<T> getConstructor()
    {
        return constructor;
    }


    @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
    {
        return ReflectUtil.getAnnotation(constructor,annType);
    }


    @Override public Class<T> getReturnType()
    {
        return constructor.getDeclaringClass();
    }


    @Override public Class[] getArgTypes()
    {
        return constructor.getParameterTypes();
    }


    @Override public Parameter[] getParameters()
    {
        return Parameter.getParameters(constructor);
    }


    @Override public T invoke(Object... args)
    {
        try {
            if (args.length == 0)
            {
                return constructor.newInstance();
            }
            else
            {
                return constructor.newInstance(args);
            }
        }
        catch (IllegalAccessException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), constructor.getName(),
                    args);
        }
        catch (InvocationTargetException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), constructor.getName(),
                                          args);
        }
        catch (InstantiationException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), constructor.getName(),
                                          args);
        }
        catch (Exception ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), constructor.getName(),
                                          args);
        }
    }


    @Override public String toString()
    {
        return ReflectUtil.toString(constructor);
    }
}
