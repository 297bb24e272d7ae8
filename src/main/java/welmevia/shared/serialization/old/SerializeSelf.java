/*
 * Marks a type whose own annotated members define its serialization; the marker is inherited, so
 * subclasses of a marked class also qualify.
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
@Target(ElementType.TYPE)
@Inherited
public @interface SerializeSelf {
}
