/*
 * Method annotation, kept at runtime, naming a method's parameters in one string with an extra
 * flag.
 */
package welmevia.shared.webmethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface WmParams {

    /**
     * The naming of the parameters
     */
    String value() default "";
    
    /**
     * Off unless a method sets it explicitly.
     */
    boolean allowExtra() default false;
}
// END Annotation
