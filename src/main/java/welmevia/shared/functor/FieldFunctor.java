/*
 * Treats reading a field as a functor. A static field takes no arguments, and an instance field
 * takes the owning object as its single argument. The argument types are computed once in the
 * constructor from the field's static modifier. invoke checks the same modifier to choose between
 * field.get(null) and field.get(args[0]). Access checks are disabled up front, and an
 * IllegalArgumentException or IllegalAccessException from the read becomes a ReflectionException.
 */
package welmevia.shared.functor;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.ReflectionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.jetbrains.annotations.Nullable;

public class FieldFunctor<T> implements Functor<T>
{
    private final Field field;
    private final Class[] argTypes;


    public FieldFunctor(final Field field)
    {
        this.field = field;
        if (!field.isAccessible())
        {
            field.setAccessible(true);
        }

        final Class[] methodArgs;
        if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
        {
            methodArgs = new Class[0];
        }
        else
        {
            // For an instance field declared in Foo, argTypes is {Foo}.
            methodArgs = new Class[]{field.getDeclaringClass()};
        }
        argTypes = methodArgs;
    }


    public Field getField()
    {
        return field;
    }


    @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
    {
        return ReflectUtil.getAnnotation(field,annType);
    }


    @Override public Class<T> getReturnType()
    {
        return (Class<T>) field.getType();
    }


    @Override public Class[] getArgTypes()
    {
        return argTypes;
    }


    @Override public Parameter[] getParameters()
    {
        // The parameter name joins the simple class name and field name, for example "Foo.count".
        return Parameter.fromTypes(field.getDeclaringClass().getSimpleName() + "." + field.getName(),
                                   argTypes);
    }


    @Override public T invoke(Object... args)
    {
        try {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
            {
                return (T) field.get(null);
            }
            else
            {
                // Only the first argument is used and any extras are ignored; an empty args array
                // throws ArrayIndexOutOfBoundsException, which is not wrapped.
                final Object instance = args[0];
                return (T) field.get(instance);
            }
        }
        catch (IllegalArgumentException ex) {
            throw new ReflectionException(ex, field.getDeclaringClass(), field.getName(), args);
        }
        catch (IllegalAccessException ex) {
            throw new ReflectionException(ex, field.getDeclaringClass(), field.getName(), args);
        }
    }


    @Override public String toString()
    {
        return ReflectUtil.toString(field);
    }
}
