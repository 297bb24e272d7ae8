/*
 * Runtime type annotation with a required int array; an empty array is allowed, since no minimum
 * length is enforced.
 */
package welmevia.shared.rmi;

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
public @interface RmiResponseObject {
    int[] value();
}
