package welmevia.shared.webmethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allowed on a method or a whole class; names the WmOutputConverter subtype that converts return
 * values.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.TYPE } )
public @interface WmResultHandler {
   /**
    * Class dealing with the conversion of output (which methods can return).
    */
   Class< ? extends WmOutputConverter > value();
}
// END Annotation
