package welmevia.shared.webmethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a web method parameter that receives the actor (user) context.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.PARAMETER )
public @interface WmAuthActor {

    /**
     * Fixed key name for the actor value; it equals the annotation's simple name.
     */
    public static final String KEY = "WmAuthActor";

    /**
     * The actor/user key for this web method.
     */
    String value() default "";
}
// END Annotation
