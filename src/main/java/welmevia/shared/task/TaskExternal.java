/*
 * Runtime type annotation with one required string. TaskDiContext registers every annotated type
 * with ExternalTaskRegistry.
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
public @interface TaskExternal {
    String value();
}
