/*
 * Wraps a reflected method as a functor with a uniform calling convention. For an instance method
 * the receiver is an extra first argument, both in getArgTypes and in invoke, while a static
 * method takes only its declared parameters. Access checks are disabled at construction.
 * Reflection failures become ReflectionException, and an exception thrown by the method itself is
 * unwrapped from InvocationTargetException first.
 */
package welmevia.shared.functor;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.ReflectionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class MethodFunctor<T> implements Functor<T>
{
    private final Method method;
    private final Class[] argTypes;


    public MethodFunctor(final Class<?> type, final String methodName, final Class[] methodArgTypes)
    {
        // Looks the method up through ReflectUtil.requireMethod, then behaves exactly like the
        // Method constructor.
        this(ReflectUtil.requireMethod(type, methodName, methodArgTypes));
    }


    public MethodFunctor(final Method method)
    {
        this.method = method;
        if (!method.isAccessible())
        {
            method.setAccessible(true);
        }

        Class[] methodArgs = method.getParameterTypes();
        if (!java.lang.reflect.Modifier
             .isStatic(method.getModifiers()))
        {
            // An instance method Foo.bar(String) gives argTypes {Foo, String}; a static one keeps
            // {String}.
            methodArgs = ArrayUtil.addFirst(methodArgs,method.getDeclaringClass());
        }
        argTypes = methodArgs;
    }


    public Method getMethod()
    {
        return method;
    }


    @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
    {
        return ReflectUtil.getAnnotation(method,annType);
    }


    @Override public Class<T> getReturnType()
    {
        return (Class<T>) method.getReturnType();
    }


    @Override public Parameter[] getParameters()
    {
        // Built from the Method, not from argTypes.
        return Parameter.getParameters(method);
    }


    @Override public Class[] getArgTypes()
    {
        return argTypes;
    }


    @Override public T invoke(Object... args)
    {
        final Object instance;
        if (!java.lang.reflect.Modifier.isStatic(method.getModifiers()))
        {
            // Arguments (foo, "x") become receiver foo and arguments ("x"). An instance method
            // called with no arguments throws ArrayIndexOutOfBoundsException here, outside the
            // try.
            instance = args[0];
            final Object[] newArgs = new Object[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, newArgs.length);
            args = newArgs;
        }
        else
        {
            instance = null;
        }

        try {
            if (args.length == 0)
            {
                return (T) method.invoke(instance);
            }
            else
            {
                return (T) method.invoke(instance,args);
            }
        }
        catch (IllegalArgumentException ex) {
            // The args recorded in the exception are the ones after the receiver was removed.
            throw new ReflectionException(ex, method.getDeclaringClass(), method.getName(), args);
        }
        catch (IllegalAccessException ex) {
            throw new ReflectionException(ex, method.getDeclaringClass(), method.getName(), args);
        }
        catch (InvocationTargetException ex) {
            // getCause hands the method's own exception to ReflectionException instead of the
            // reflection wrapper.
            throw new ReflectionException(ex.getCause(), method.getDeclaringClass(), method.getName(), args);
        }
    }


    @Override public String toString()
    {
        return ReflectUtil.toString(method);
    }
}
