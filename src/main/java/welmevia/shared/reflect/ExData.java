package welmevia.shared.reflect;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an exception type that carries data besides its message, the constructor that takes that
 * data, and each data value (a constructor parameter or a getter) under its name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.PARAMETER, ElementType.METHOD})
public @interface ExData {

    /**
     * Name of the data value; empty on the type and the constructor.
     */
    String value() default "";
}
