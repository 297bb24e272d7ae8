/*
 * Runtime annotation that gives a type a setting key and a default serialized value; @Inherited
 * lets subclasses share the parent's values.
 */
package welmevia.shared.setting;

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
public @interface Setting {
    String key();

    /**
     * SettingStore falls back to this default whenever the stored string is empty.
     */
    String def() default "";
}
