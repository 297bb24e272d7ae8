package welmevia.shared.transform;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose transforms AnnotationTransformerTransformSet builds from its annotated
 * members: a one-argument constructor or static method reads the value back, and a no-argument
 * method or a field gives the value to store.
 *
 * @see AnnotationTransformerTransformSet
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TransformFlag {

    /**
     * Types the annotated member is preferred for; may be empty.
     */
    @SuppressWarnings({"rawtypes"})
    Class[] value() default {};

}
