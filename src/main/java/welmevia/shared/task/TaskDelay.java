/*
 * Runtime-visible, inherited method annotation whose value holds a delay, optionally followed by a
 * slash and a maximum delay. The nested Parser splits that text with StringUtil and converts each
 * part into a TimeDelta.
 */
package welmevia.shared.task;

import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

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
public @interface TaskDelay
{
    public static class Parser 
    {
        public static TimeDelta parseDelay(String delayValue) throws TransformException 
        {
            // The part before the slash is the delay, converted by TimeDelta.fromString.
            String delayText = StringUtil.head(delayValue, "/", true);
            return TimeDelta.fromString(delayText);
        }

        public static TimeDelta parseMaxDelay(String delayValue) throws TransformException
        {
            String maxDelayText = StringUtil.tail(delayValue, "/", false);
            // An empty or blank part after the slash means no maximum, and null is returned
            // instead of a TimeDelta.
            if (StringUtil.isEmptyTrim(maxDelayText)) {
                return null;
            }
            return TimeDelta.fromString(maxDelayText);
        }
    }
    
    String value();
}
