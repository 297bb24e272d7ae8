/*
 * Marker annotation for methods, with no elements, retained at run time so it can be read
 * reflectively.
 */
package welmevia.shared.serialization.old;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface StringSerializeOld {
}
