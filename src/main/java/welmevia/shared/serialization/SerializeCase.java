/*
 * Runtime annotation holding a case key path and expected string value, used for case predicates
 * and stamping; @Inherited applies it to subclasses.
 */
package welmevia.shared.serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value={ElementType.CONSTRUCTOR,ElementType.METHOD,ElementType.TYPE})
@Inherited
public  @interface SerializeCase {

	String key();

	String value();
	
}
