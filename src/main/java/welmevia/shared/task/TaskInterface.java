/*
 * Runtime type annotation with an optional class defaulting to Void. TaskDiContext registers each
 * annotated type's factory source in TaskRegistry.
 */
package welmevia.shared.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskInterface {
    Class value() default Void.class;
}
