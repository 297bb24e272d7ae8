/*
 * Runtime method annotation with one required string value; @Inherited has no effect on methods,
 * so an override is not annotated unless it repeats it.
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
@Target(ElementType.METHOD)
@Inherited
public @interface RmiMethod {
    String value();
}
