/*
 * Runtime annotation for methods and types, inherited by subclasses when placed on a class, with
 * no elements; its three String fields are implicitly public static final constants reached
 * through the annotation type.
 */
package welmevia.shared.rmi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Inherited
public @interface RmiSecure {
    String SECURE_PARAM_NAME = "_ua";
    String SECURE_PARAM_SECRET_SALT = "SECRET_SALT_PLACEHOLDER";
    String SECURE_PARAM_PWD = "PASSWORD_PLACEHOLDER";
}
