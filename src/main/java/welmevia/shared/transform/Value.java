package welmevia.shared.transform;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a field can be lifted from a field delegate when being de-serialized.
 *
 * @see ValueAnnotationHelper
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Value {

    /**
     * Default value is false.
     */
    boolean acceptNull() default false;

    /**
     * Default is false.
     */
    boolean useStaticFields() default false;

    // Void.class stands for "no delegate", since an annotation member cannot default to null.
    @SuppressWarnings({"rawtypes"})
    Class delegate() default Void.class;

    // The default is MAGIC_NULL, which nullValueIsDefined treats as unset; an empty string
    // therefore still counts as a defined nullValue.
    String nullValue() default ValueAnnotationHelper.MAGIC_NULL;

    String separator() default "";

    // Void.class means no explicit type was given.
    @SuppressWarnings({"rawtypes"})
    Class type() default Void.class;

    String prefix() default "";

    boolean caseInsensitive() default false;

}
