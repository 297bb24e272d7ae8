/*
 * Marks a parameter for injection and is kept at runtime for reflection. value is the lookup key,
 * and DiInjectParameterMapping turns a blank value into a null key.
 */
package welmevia.shared.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface DiInject {

	String value() default "";

}
