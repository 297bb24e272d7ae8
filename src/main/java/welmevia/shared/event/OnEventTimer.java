/*
 * A runtime-visible, inherited method annotation holding a string value that defaults to empty;
 * DAILY and HOURLY are string constants that callers can supply as that value.
 */
package welmevia.shared.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Timer annotation
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Inherited
public @interface OnEventTimer {

    public static final String DAILY = "@daily";
    public static final String HOURLY = "@hourly";

    public String value() default "";

}
