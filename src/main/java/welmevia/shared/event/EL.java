/*
 * Runtime-visible annotation for method parameters that carries one required string value,
 * readable through reflection.
 */
package welmevia.shared.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {
        ElementType.PARAMETER
})
@Inherited
public @interface EL {
    String value();
}
