package welmevia.shared.serialization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Makes the annotated class serialize with the transform of the given class
 * instead of its own.
 * </p>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
@Inherited
public  @interface SerializeWith {

	// Class whose transform is used. Its annotations, not the annotated class's, decide how
	// serialization works.
	Class value();
	
}
