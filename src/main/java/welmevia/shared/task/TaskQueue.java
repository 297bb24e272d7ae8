/*
 * Runtime annotation for methods or types that names a queue and sets a priority, which defaults
 * to INHERIT when not given.
 */
package welmevia.shared.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface TaskQueue {
    String value();

    TaskPriority priority() default TaskPriority.INHERIT;
}
