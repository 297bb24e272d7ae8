/*
 * A callable described by reflection-style metadata: annotations, return type, argument types and
 * parameters, together with a varargs invoke. NOOP declares no arguments and no annotations, and
 * returns null from invoke.
 */
package welmevia.shared.functor;

import welmevia.shared.reflect.Parameter;

import java.lang.annotation.Annotation;

import org.jetbrains.annotations.Nullable;

public interface Functor<T>
{
    /**
     * invoke on NOOP ignores whatever arguments it receives.
     */
    public static final Functor<Void> NOOP = new Functor<Void>()
    {
        @Nullable @Override public <A extends Annotation> A getAnnotation(Class<A> annType)
        {
            return null;
        }

        @Override
        public Class<Void> getReturnType() {
            return void.class;
        }

        @Override
        public Class[] getArgTypes() {
            return new Class[0];
        }

        @Override
        public Parameter[] getParameters() {
            return new Parameter[0];
        }

        @Override public Void invoke(Object... args)
        {
            return null;
        }
    };


    /**
     * Returns null when the annotation is not present.
     */
    @Nullable
    public <A extends Annotation> A getAnnotation(Class<A> annType);

    public Class<T> getReturnType();


    public Class[] getArgTypes();


    public Parameter[] getParameters();


    public T invoke(Object... args);

}
