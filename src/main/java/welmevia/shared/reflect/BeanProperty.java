/*
 * Resolves a named property of a class by reflection. It looks for getter and setter methods under
 * several naming conventions and picks the getters whose type fits the setter. It also looks for a
 * backing field. With accessors it builds a BeanProperty; with only a field it falls back to a
 * FieldProperty. BeanProperty extends MethodProperty with that field, which it uses for annotation
 * lookup and for reading field values directly.
 */
package welmevia.shared.reflect;

import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BeanProperty extends MethodProperty implements FieldBasedProperty {

    protected static final Logger log = Logger.getLogger(BeanProperty.class);

    /**
     * Matches "is" or "has" followed by an uppercase letter and at least one more character.
     * "isActive" gives group 2 "Active", while "island" and "isA" do not match.
     */
    private static final Pattern IS_HAS_PATTERN = Pattern.compile("^(is|has)([A-Z].+)$");

    /**
     * Strips an is/has prefix and lowercases the first letter: "isActive" becomes "active", "Name"
     * becomes "name" and "X" becomes "x".
     */
    public static String toPropertyName(String name) {
        if (name == null) {
            return null;
        }
        if (name.length() == 0) {
            return "";
        }
        if (name.length() == 1) {
            return name.toLowerCase();
        }
        Matcher matcher = IS_HAS_PATTERN.matcher(name);
        if (matcher.matches()) {
            name = matcher.group(2);
        }

        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    /**
     * Strips the same prefix and uppercases the first letter, so both "active" and "isActive"
     * become "Active" for building accessor names.
     */
    public static String toMethodNameEnd(String propertyName) {
        if (propertyName == null) {
            return null;
        }
        if (propertyName.length() == 0) {
            return "";
        }
        if (propertyName.length() == 1) {
            return propertyName.toUpperCase();
        }

        Matcher matcher = IS_HAS_PATTERN.matcher(propertyName);
        if (matcher.matches()) {
            propertyName = matcher.group(2);
        }

        return propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
    }

    public static Property getProperty(Class declaring, String name) {
        return getProperty(declaring, name, (Class) null);
    }

    public static Property getProperty(@NotNull Class declaring, @NotNull String name, @Nullable Class valueType) {
        String methodNameEnd = toMethodNameEnd(name);
        // For name "isActive" this gives "active", while methodNameEnd is "Active".
        String propertyName = toPropertyName(name);

        // Find getter
        MethodFinder getterFinder = new MethodFinder()
            .whereNameIsIn("get" + methodNameEnd, "has" + methodNameEnd, "is" + methodNameEnd, "getIs" + methodNameEnd,
                "getHas" + methodNameEnd)
            .whereParameterCount(0);

        // Find setter
        MethodFinder setterFinder = new MethodFinder()
            .whereNameIsIn("set" + methodNameEnd, "setIs" + methodNameEnd,
                "setHas" + methodNameEnd)
            .whereParameterCount(1);
        // With a value type, getters must return exactly that type and setters must take it as
        // their single parameter.
        if (valueType != null) {
            getterFinder = getterFinder.whereReturnTypeEquals(valueType);
            setterFinder = setterFinder.whereParameters(valueType);
        }

        List<Method> getterList = getterFinder.findAll(declaring);
        List<Method> possibleGetter = new LinkedList<Method>();
        Method setter = setterFinder.findFirstDeclared(declaring);
        // Without a setter, only void getters are dropped. With a setter, a getter is kept only if
        // the setter's parameter type accepts its return type.
        for (Method method : getterList) {
            if (setter == null ? !void.class.equals(method.getReturnType())
                    : setter.getParameterTypes()[0].isAssignableFrom(method.getReturnType())) {
                possibleGetter.add(method);
            }
        }

        Method getter = null;
        // More than one candidate is an error. For example, getActive and isActive both returning
        // boolean throw IllegalStateException.
        if (possibleGetter.size() == 1) {
            getter = possibleGetter.get(0);
        } else if (possibleGetter.size() > 1) {
            throw new IllegalStateException(String.format("%s.%s: too many getters found [%s]",
                declaring, name, StringUtil.join(possibleGetter, ", ")));
        }

        // Find backing field
        Field field = new FieldFinder()
            .findFirstByName(declaring, name, "is" + methodNameEnd, "_" + propertyName, propertyName + "Ref");

        // Without any accessor, a found field yields a plain FieldProperty, and nothing found
        // yields null.
        if (getter == null && setter == null) {
            if (field != null) {
                return new FieldProperty(field);
            }
            return null;
        }

        return new BeanProperty(name, setter, getter, field);
    }

    public static Property requireProperty(Class declaring, String name) {
        return requireProperty(declaring, name, null);
    }

    /**
     * Turns a null lookup into FatalException, with a message such as "Cannot find property
     * Foo.bar <String>" when a value type is given.
     */
    public static Property requireProperty(Class declaring, String name, Class valueType) {
        Property property = getProperty(declaring, name, valueType);
        if (property == null) {
            throw new FatalException(String.format("Cannot find property %s.%s%s",
                declaring.getSimpleName(), name,
                valueType != null ? String.format(" <%s>", valueType.getSimpleName()) : ""));
        }
        return property;
    }

    private final Field field;

    public BeanProperty(String name, Method setter, Method getter, Field field) {
        super(name, setter, getter);

        this.field = field;
        if (field != null) {
            // Making the field accessible here lets getFieldValue read private fields later
            // without an IllegalAccessException.
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
        }
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> type) {
        // Lookup order is field, then setter, then getter, and the first annotation found wins.
        if (field != null) {
            T ann = field.getAnnotation(type);
            if (ann != null) {
                return ann;
            }
        }
        if (hasSetter()) {
            T ann = getSetterMethod().getAnnotation(type);
            if (ann != null) {
                return ann;
            }
        }
        if (hasGetter()) {
            T ann = getGetterMethod().getAnnotation(type);
            if (ann != null) {
                return ann;
            }
        }
        return null;
    }

    @Override
    public boolean hasFieldOfType(Class type) {
        if (field == null) {
            return false;
        }
        // True when the field's declared type is the given type or a subtype of it.
        return type.isAssignableFrom(field.getType());
    }

    public Field getField() {
        return field;
    }

    @Override
    public <T> T getFieldValue(Object instance, Class<T> type) {
        if (field == null) {
            throw new IllegalStateException("Field not found for " + toString());
        }
        // The check uses the field's declared type, so asking for Object works on any
        // non-primitive field whatever its runtime value.
        if (!type.isAssignableFrom(field.getType())) {
            throw new ClassCastException(String.format("%s field is type [%s] not [%s]", toString(),
                field.getType(), type));
        }
        try {
            return type.cast(field.get(instance));
        } catch (IllegalAccessException e) {
            // An access failure is rethrown as the unchecked FatalException.
            throw new FatalException(e);
        }
    }

    public Class getFieldType() {
        // Without a backing field this falls back to the type that MethodProperty reports.
        return field == null ? getType() : field.getType();
    }
}
