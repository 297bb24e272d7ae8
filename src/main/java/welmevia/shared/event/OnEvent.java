/*
 * A runtime-visible, inherited annotation for types and methods that carries a list of classes.
 */
package welmevia.shared.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OnEvent annotation
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface OnEvent {

    // Defaults to an empty array when no classes are given.
    public Class[] value() default {};

}
