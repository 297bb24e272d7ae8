/*
 * Attaches a help string to a method, kept at runtime so it can be read back through reflection.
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
public @interface WmHelp {

    /**
     * The help string
     */
    String value();
	    
}
// END Annotation
