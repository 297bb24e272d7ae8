/*
 * Runtime parameter annotation with a required string value and an acceptNull flag that is false
 * when omitted.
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
@Target(ElementType.PARAMETER)
@Inherited
public @interface RmiParam {
    String value();

    boolean acceptNull() default false;
}
