/*
 * Exposes one reflected field as a Property. The field is made accessible when the wrapper is
 * built. hasSetter means not final and hasGetter means not private, and setProperty and
 * getProperty check these flags before the reflective access. An IllegalAccessException becomes an
 * IllegalStateException, and a bad instance or value becomes an IllegalArgumentException with
 * context.
 */
package welmevia.shared.reflect;

import welmevia.shared.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldProperty implements Property, FieldBasedProperty {
    private final Field field;

    public FieldProperty(Field field) {
        this.field = field;
        // Accessibility is granted once here, so later get and set calls skip Java's access checks
        // even for private fields.
        if (!field.isAccessible())
            field.setAccessible(true);
    }

    public Field getField() {
        return field;
    }

    public boolean hasFieldOfType(Class type) {
        return type.isAssignableFrom(field.getType());
    }

    /**
     * Skips the hasGetter check, so private fields can be read here. Class.cast lets null through
     * and throws ClassCastException for a value of another type.
     */
    public <T> T getFieldValue(Object instance, Class<T> type) {
        try {
            return type.cast(field.get(instance));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return field.getName();
    }

    public Class getType() {
        return field.getType();
    }

    public Class getDeclaringClass() {
        return field.getDeclaringClass();
    }

    public <T extends Annotation> T getAnnotation(Class<T> type) {
        return field.getAnnotation(type);
    }

    public boolean hasSetter() {
        return !Modifier.isFinal(field.getModifiers());
    }

    /**
     * A private field reports no getter even though the constructor made it accessible.
     */
    public boolean hasGetter() {
        return !Modifier.isPrivate(field.getModifiers());
    }

    public void setProperty(Object instance, Object value) {
        if (!hasSetter()) {
            throw new IllegalStateException(String.format("%s is final", this));
        }

        try {
            field.set(instance, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (IllegalArgumentException ex) {
            // Raised, for example, when the instance is not of the declaring class or the value
            // cannot be assigned to the field's type. The message carries the field, the instance
            // and a debug form of the value.
            throw new IllegalArgumentException(String.format("FIELD %s SET on instance(%s) = %s", this, instance, StringUtil.toStringDebug(value)), ex);
        }
    }

    public Object getProperty(Object instance) {
        if (!hasGetter()) {
            throw new IllegalStateException(String.format("%s is private", this));
        }

        try {
            return field.get(instance);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(String.format("FIELD %s GET on instance(%s)", this, instance));
        }
    }

    public String toString() {
        return ReflectUtil.toString(field);
    }
}
