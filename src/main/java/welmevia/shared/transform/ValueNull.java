package welmevia.shared.transform;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a type: the type has its own null value. On a static field or no-argument static method:
 * that member gives the type's null value, used in place of a Java null.
 *
 * @see TransformLocator
 * @see ValueTransform
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ValueNull {
}
