/*
 * Presents setting a property as a two-argument functor that returns nothing. The first argument
 * is the target object, typed as the property's declaring class, and the second is the new value,
 * typed as the property's type. Annotations come from the property.
 */
package welmevia.shared.functor;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.Property;
import welmevia.shared.util.AssertUtil;

import java.lang.annotation.Annotation;

import org.jetbrains.annotations.Nullable;

public class PropertySetterFunctor implements Functor<Void>
{
    private final Property property;

    public PropertySetterFunctor(final Property property)
    {
        this.property = property;
    }

    @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
    {
        return property.getAnnotation(annType);
    }


    @Override public Class<Void> getReturnType()
    {
        return void.class;
    }


    @Override public Class[] getArgTypes()
    {
        return new Class[]{property.getDeclaringClass(), property.getType()};
    }


    @Override public Parameter[] getParameters()
    {
        final String name = property.toString();

        // Both parameters are named after the property's string form and differ only by index, 0
        // for the object and 1 for the value.
        return new Parameter[]{
            new Parameter(name,0,property.getDeclaringClass(),new Annotation[0],false),
            new Parameter(name,1,property.getType(),          new Annotation[0],false),
        };
    }


    @Override public Void invoke(Object... args)
    {
        // Any argument count other than two fails this assertion before setProperty runs.
        AssertUtil.assertTrue(args.length == 2,"Wrong number of Arguements, expected 2");
        Object instance = args[0];
        Object value = args[1];
        property.setProperty(instance,value);
        return null;
    }
}
