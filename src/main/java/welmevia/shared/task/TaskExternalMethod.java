/*
 * Runtime method annotation with two optional strings, value and resultHandler. Both default to
 * empty.
 */
package welmevia.shared.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskExternalMethod {
    String value() default "";
    String resultHandler() default "";
}
