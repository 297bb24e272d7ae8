/*
 * Names, on a type, the SerializerFactory or StringSerializer class that SerializationManager
 * instantiates to handle that type.
 */
package welmevia.shared.serialization.old;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializableBy {
    public Class value();
}
