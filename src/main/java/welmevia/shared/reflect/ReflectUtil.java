/*
 * Static reflection helpers that create instances and empty values, find and invoke methods and
 * constructors, compare signatures with primitive and wrapper widening, cast values and read
 * fields, and render classes, members, throwables and threads as text. Failures from reflective
 * construction and invocation are rethrown as the unchecked ReflectionException, while cast
 * failures use CastException. The type tests isSubType, isSameType and isInstance all route to one
 * primitive-aware isAssignableFrom, and primitive types are boxed through one table filled once at
 * class load. Member, signature and call descriptions all build on toString(Class), so they share
 * its enclosing-class naming. Methods, constructors and throwables can be written out and read
 * back, provided both sides use the same field order.
 */
package welmevia.shared.reflect;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.Iterables;
import welmevia.shared.concurrent.DfThread;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringParser;
import welmevia.shared.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ReflectUtil contains simple utilities for reflection on methods and fields
 */
public class ReflectUtil {

    /**
     * Null maps to Object.class rather than failing, so a null argument still yields a usable
     * type.
     */
    public static Class toType(Object obj) {
        if (obj == null) {
            return Object.class;
        }
        return obj.getClass();
    }

    /**
     * The result has the same length and order as objs, and null entries become Object.class;
     * hasSignature(Class[], Object[]) uses null for them instead.
     */
    public static Class[] getTypes(Object[] objs) {
        Class[] types = new Class[objs.length];
        for (int i = 0; i < types.length; i++) {
            if (objs[i] == null) {
                types[i] = Object.class;
            } else {
                types[i] = objs[i].getClass();
            }
        }
        return types;
    }

    /**
     * Unlike newInstance(Constructor, ...), this lets every reflective exception escape unchanged,
     * so an exception thrown by the constructor arrives wrapped in InvocationTargetException.
     * setAccessible is called only when needed, which opens non-public constructors too.
     */
    public static <T> T invokeC(Constructor<T> constructor, Object... args) throws Exception {
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
        T instance = constructor.newInstance(args);
        return instance;
    }

    /**
     * Each of the four reflective failures is wrapped in ReflectionException, naming the declaring
     * class, "new" and the args. The InvocationTargetException itself becomes the cause, not its
     * getCause(), unlike newInstance(Class, Object...) and invoke.
     */
    public static <T> T newInstance(Constructor<T> constructor, Object... args) {
        try {
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            T instance = constructor.newInstance(args);
            return instance;
        } catch (IllegalArgumentException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), "new", args);
        } catch (InstantiationException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), "new", args);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), "new", args);
        } catch (InvocationTargetException ex) {
            throw new ReflectionException(ex, constructor.getDeclaringClass(), "new", args);
        }
    }

    /**
     * Only the public no-argument constructor is looked up. A class that has only non-public or
     * argument-taking constructors ends in ReflectionException carrying the NoSuchMethodException.
     */
    public static <T> T newInstance(Class<T> type) {
        T instance;
        try {
            Constructor<T> constructor = type.getConstructor();
            instance = newInstance(constructor);
            return instance;
        } catch (NoSuchMethodException ex) {
            throw new ReflectionException(ex, type, "new", new Object[0]);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> type, Object... args) {
        T instance;
        // The lookup uses each argument's exact runtime class, and getConstructor matches declared
        // types exactly. So an Integer argument finds a constructor declared as (Integer) but not
        // one declared as (int) or (Number). getClass() is called on every argument, so args must
        // not contain null.
        Class[] argTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = args[i].getClass();
        }
        try {
            Constructor constructor = type.getConstructor(argTypes);
            instance = (T) constructor.newInstance(args);
            return instance;
        } catch (NoSuchMethodException e) {
            // A missing constructor is reported with the argument types and no cause. A
            // constructor that throws is reported with its own exception, unwrapped from
            // InvocationTargetException.
            throw new ReflectionException(type, "new", argTypes);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e.getCause(), type, "new", args);
        } catch (InstantiationException e) {
            throw new ReflectionException(e, type, "new", args);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e, type, "new", args);
        }
    }

    /**
     * Types are matched by exact equality, so List.class yields an empty list but ArrayList.class,
     * like any other unlisted type, yields null. Iterable and Collection share the empty set, and
     * the collection results from Collections are immutable.
     */
    public static Object newEmpty(Class type) {
        if (type.isArray()) {
            // Example: String[].class yields a new String[0], and int[].class yields an int[0].
            return Array.newInstance(type.getComponentType(), 0);
        }
        if (List.class.equals(type)) {
            return Collections.emptyList();
        }
        if (Set.class.equals(type)) {
            return Collections.emptySet();
        }
        if (Iterable.class.equals(type)) {
            return Collections.emptySet();
        }
        if (Collection.class.equals(type)) {
            return Collections.emptySet();
        }
        if (Map.class.equals(type)) {
            return Collections.emptyMap();
        }
        return null;
    }

    /**
     * type is the component type, so newArray(int.class, 3) yields an int[3].
     */
    public static Object newArray(Class type, int len) {
        return Array.newInstance(type, len);
    }

    /**
     * componentType must be a reference type, because a primitive component makes the Object[]
     * cast fail. Items are stored in iteration order, and an item not assignable to componentType
     * makes the store throw ArrayStoreException.
     */
    public static Object[] toArray(Class componentType, List data) {
        Object[] arr = (Object[]) Array.newInstance(componentType, data.size());
        int i = 0;
        for (Object item : data) {
            arr[i] = item;
            i++;
        }
        return arr;
    }

    /**
     * Accessibility is not changed here, so a non-public method must come from requireMethod or be
     * made accessible first. For a static method Method.invoke ignores instance. The exception
     * thrown by the invoked method is taken out of InvocationTargetException before it goes into
     * ReflectionException.
     */
    public static Object invoke(Method method, Object instance, Object... args) {
        Object result;
        try {
            result = method.invoke(instance, args);
            return result;
        } catch (IllegalArgumentException ex) {
            throw new ReflectionException(ex, method.getDeclaringClass(), method.getName(), args);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex, method.getDeclaringClass(), method.getName(), args);
        } catch (InvocationTargetException ex) {
            throw new ReflectionException(ex.getCause(), method.getDeclaringClass(), method.getName(), args);
        }
    }

    public static Method requireMethod(Class<?> type, String methodName, Class[] argTypes) {
        Method method = null;
        // With null argTypes, declared methods of any access are scanned on type and then on each
        // superclass, and the first name match wins. Interfaces are not searched, and among
        // overloads the choice follows whatever order getDeclaredMethods reports.
        if (argTypes == null) { // use first method with name
            outerloop:
            for (Class methodOwner = type; methodOwner != null; methodOwner = methodOwner.getSuperclass()) {
                for (Method nextMethod : methodOwner.getDeclaredMethods()) {
                    if (nextMethod.getName().equals(methodName)) {
                        method = nextMethod;
                        break outerloop;
                    }
                }
            }

        } else try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // equal argTypes exactly.
            method = type.getMethod(methodName, argTypes);
        } catch (NoSuchMethodException ex) {
            throw new ReflectionException(ex, type, methodName, argTypes);
        }
        // Only the name scan can reach this with nothing found, since the getMethod path throws
        // instead.
        if (method == null) {
            throw new ReflectionException(type, methodName, argTypes);
        }
        // The result is made accessible so that invoke can call non-public methods found by the
        // name scan.
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        return method;
    }

    /**
     * Test if classes types are same type or more abstract
     */
    public static boolean hasSignature(Method test, Class... expected) {
        // Null entries in expected match any parameter. Example: for m(Number), hasSignature(m,
        // Object.class) is true, but hasSignature(m, Integer.class) is false because Integer is
        // not assignable from Number.
        return hasSignature(test.getParameterTypes(), expected);
    }

    /**
     * Test if classes types are same type or more abstract
     */
    public static boolean hasSignature(Constructor test, Class... expected) {
        // The same rule applies to constructor parameters, and a different count gives false
        // before any type is compared.
        return hasSignature(test.getParameterTypes(), expected);
    }

    /**
     * Checks whether args could be passed to parameters of expectedTypes: each non-null argument's
     * runtime class must be assignable to the expected type in its slot, and a null argument fits
     * any slot. A boxed argument does not fit a primitive slot, since
     * int.class.isAssignableFrom(Integer.class) is false.
     */
    public static boolean hasSignature(Class[] expectedTypes, Object[] args) {
        Class[] inputTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                // Null here, unlike the Object.class that getTypes uses, works as a wildcard in
                // the array comparison.
                inputTypes[i] = null;
            } else {
                inputTypes[i] = args[i].getClass();
            }
        }

        return hasSignature(inputTypes, expectedTypes);
    }

    /**
     * The lengths must match, and then each expected type must be the same as or a supertype of
     * the test type in that position. A null on either side skips that position. Plain
     * Class.isAssignableFrom is used, so the primitive widening of isAssignableFrom(Class, Class)
     * does not apply.
     */
    public static boolean hasSignature(Class[] test, Class... expected) {
        if (test.length != expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != null && test[i] != null) {
                if (!expected[i].isAssignableFrom(test[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return types must be equal. Parameters go through hasSignature, so each of methodB's
     * parameter types must be the same as or a supertype of methodA's; swapping the two methods
     * can change the answer, and names are ignored.
     */
    public static boolean isSameSignature(Method methodA, Method methodB) {
        if (!methodA.getReturnType().equals(methodB.getReturnType())) {
            return false;
        }
        if (!hasSignature(methodA.getParameterTypes(), methodB.getParameterTypes())) {
            return false;
        }
        return true;
    }

    /**
     * The name check comes last, after the signature test passes.
     */
    public static boolean isSame(Method methodA, Method methodB) {
        if (!isSameSignature(methodA, methodB)) {
            return false;
        }
        return methodA.getName().equals(methodB.getName());
    }

    /**
     * Requires equal names and identical parameter type arrays. Return types and declaring classes
     * are not compared.
     */
    public static boolean isOverridable(Method a, Method b) {
        if (!a.getName().equals(b.getName())) {
            return false;
        }
        // todo: add check for generics <T>

        // check both method param types are same
        if (!Arrays.equals(a.getParameterTypes(), b.getParameterTypes())) {
            return false;
        }
        return true;
    }

    /**
     * Null is never an instance. Otherwise the result is true at the first type whose isInstance
     * accepts obj, and false for an empty types list.
     */
    public static boolean instanceOf(Object obj, Class... types) {
        if (obj == null) {
            return false;
        }
        for (Class type : types) {
            if (type.isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if expect class is assignable from test class, allowing primitives
     * that are more abstract this will return true if expect == test
     */
    public static boolean isAssignableFrom(ClassSpec expect, Class test) {
        // A null spec is passed on as a null class, which matches only a null test.
        return isAssignableFrom(expect == null ? null : expect.getType(), test);
    }

    /**
     * check if expect class is assignable from test class, allowing primitives
     * that are more abstract this will return true if expect == test
     */
    public static boolean isAssignableFrom(Class expect, Class test) {
        // A null expect accepts only a null test, and a null test fails against any non-null
        // expect.
        if (expect == null) {
            return test == null;
        }
        if (test == null) {
            return false;
        }

        if (expect.isAssignableFrom(test)) {
            return true;
        }

        // Only the listed pairs pass. isAssignableFrom(long.class, int.class) is true, but
        // isAssignableFrom(long.class, Integer.class) is false because long accepts only Long,
        // int, short and byte. isAssignableFrom(Long.class, Integer.class) never reaches this
        // branch, since neither type is primitive. char, short and byte as expect types match only
        // themselves.
        if (expect.isPrimitive() || test.isPrimitive()) {
            if (expect.equals(Long.TYPE)
                    && (test.equals(Long.class) || test.equals(Integer.TYPE) || test.equals(Short.TYPE)
                    || test.equals(Byte.TYPE))) {
                return true;
            }
            if (expect.equals(Integer.TYPE)
                    && (test.equals(Integer.class) || test.equals(Short.TYPE) || test.equals(Byte.TYPE))) {
                return true;
            }
            if (expect.equals((Long.class)) && test.equals(Long.TYPE)) {
                return true;
            }
            if (expect.equals((Integer.class)) && test.equals(Integer.TYPE)) {
                return true;
            }
            if (expect.equals(Double.TYPE) && (test.equals(Double.class) || test.equals(Float.TYPE))) {
                return true;
            }
            if (expect.equals(Float.TYPE) && (test.equals(Float.class))) {
                return true;
            }
            if (expect.equals((Double.class)) && test.equals(Double.TYPE)) {
                return true;
            }
            if (expect.equals((Float.class)) && test.equals(Float.TYPE)) {
                return true;
            }
            if (expect.equals(Boolean.TYPE) && test.equals(Boolean.class)) {
                return true;
            }
            if (expect.equals(Boolean.class) && test.equals(Boolean.TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each of the eight primitive types and void to its wrapper. The static block fills it
     * once, and afterwards it is only read.
     */
    private static final Map<Class, Class> primitiveToClass = new HashMap<Class, Class>(10);

    static {
        primitiveToClass.put(long.class, Long.class);
        primitiveToClass.put(int.class, Integer.class);
        primitiveToClass.put(short.class, Short.class);
        primitiveToClass.put(byte.class, Byte.class);
        primitiveToClass.put(char.class, Character.class);
        primitiveToClass.put(boolean.class, Boolean.class);
        primitiveToClass.put(float.class, Float.class);
        primitiveToClass.put(double.class, Double.class);
        primitiveToClass.put(void.class, Void.class);
    }

    /**
     * Boxes primitive types through the table, so int.class becomes Integer.class. Reference types
     * come back unchanged, and null gives null.
     */
    public static Class classForPrimitiveType(Class type) {
        if (type == null) {
            return null;
        }
        if (type.isPrimitive()) {
            return primitiveToClass.get(type);
        }
        return type;
    }

    /**
     * Example: normalize(int.class) returns Integer.class, typed as Class<Integer>.
     */
    public static <T> Class<T> normalize(Class<T> type) {
        return classForPrimitiveType(type);
    }

    /**
     * The runtime class is tested with the primitive-aware rule. isInstance(long.class, 5L) is
     * true because a Long boxes to long, while isInstance(long.class, 5) is false because Integer
     * is not in long's accepted list.
     */
    public static boolean isInstance(Class expected, Object test) {
        if (test == null) {
            return false;
        }
        return isSubType(expected, test.getClass());
    }

    /**
     * check if expect class is assignable from test class, allowing primitives
     * that are more abstract this will return true if expect == test
     */
    public static boolean isSubType(Class expect, Class test) {
        return isAssignableFrom(expect, test);
    }

    /**
     * Uses plain Class.isAssignableFrom without primitive widening, and is true if any expected
     * type is the same as or a supertype of test.
     */
    public static boolean isAny(Class test, Class... expectedTypes) {
        for (Class expectedType : expectedTypes) {
            if (expectedType.isAssignableFrom(test)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSameType(Class expect, Class test) {
        // Despite the name, this is the same assignability test, so subtypes and accepted
        // primitive pairs also count; isSameType(Number.class, Integer.class) is true.
        return isAssignableFrom(expect, test);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object input, Class<T> type) throws CastException {
        // Null passes through for any target type, including primitive ones.
        if (input == null) {
            return null;
        }

        // For array targets, an identical component type returns input as it is. Otherwise the
        // array is converted element by element, but only when at least one of the two component
        // types is primitive.
        if (type.isArray()) {
            if (!input.getClass().isArray()) { // input cannot be converted to array
                throw new CastException(input.getClass(), type);
            }
            if (type.getComponentType().equals(input.getClass().getComponentType())) {
                // component types match no need to convert
                try {
                    return type.cast(input);
                } catch (ClassCastException ex) {
                    throw new CastException(input.getClass(), type);
                }
            }

            // Two differing reference component types, such as Object[] to String[], are refused
            // even when every element would fit.
            if (!type.getComponentType().isPrimitive()
                    && !input.getClass().getComponentType().isPrimitive()) {
                // component types do not match
                throw new CastException(input.getClass(), type);
            }

            // Array.get boxes and Array.set unboxes, so int[]{1,2} becomes Integer[]{1,2}, and the
            // reverse also works. A value the target cannot hold, such as a null going into an
            // int[], makes Array.set throw IllegalArgumentException, which propagates as it is.
            int len = Array.getLength(input);
            Object result = Array.newInstance(type.getComponentType(), len);

            for (int i = 0; i < len; i++) {
                Object value = Array.get(input, i);
                Array.set(result, i, value);
            }
            try {
                return type.cast(result);
            } catch (ClassCastException ex) {
                throw new CastException(result.getClass(), type);
            }
        }

        // Primitive targets are boxed before the cast, so cast(5, int.class) returns the Integer
        // 5, while cast(5L, int.class) fails with CastException; no numeric conversion happens.
        try {
            return (T) classForPrimitiveType(type).cast(input);
        } catch (ClassCastException ex) {
            throw new CastException(input.getClass(), type);
        }
    }

    /**
     * The checked CastException becomes an unchecked IllegalArgumentException with the same
     * message, and the original is kept as its cause.
     */
    public static <T> T castSafe(Object input, Class<T> type) {
        try {
            return cast(input, type);
        } catch (CastException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Despite the name, this collects the type itself, its superclasses up to Object, and all
     * their interfaces and superinterfaces, breadth-first. The LinkedHashSet keeps first-discovery
     * order, with type first, and also serves as the visited set: add returns false for repeats,
     * so a class or interface reached twice is queued only once.
     */
    public static Set<Class> getAllInterfaces(Class type) {
        Set<Class> ifaces = new LinkedHashSet<Class>();
        LinkedList<Class> queue = new LinkedList<Class>();
        queue.add(type);

        while (!queue.isEmpty()) {
            Class currentClass = queue.removeFirst();
            // Every entry except the starting type was already added before it was queued, so this
            // add only matters for type.
            ifaces.add(currentClass);
            for (Class iface : currentClass.getInterfaces()) {
                if (ifaces.add(iface)) {
                    queue.add(iface);
                }
            }

            currentClass = currentClass.getSuperclass();
            if (currentClass != null && ifaces.add(currentClass)) {
                queue.add(currentClass);
            }
        }
        return ifaces;
    }

    /**
     * Interfaces count as abstract, as do classes declared abstract.
     */
    public static boolean isAbstract(Class type) {
        return type.isInterface() || Modifier.isAbstract(type.getModifiers());
    }

    /**
     * Null counts as void here, as do both void.class and the Void wrapper.
     */
    public static boolean isVoid(Class returnType) {
        return void.class.equals(returnType) || Void.class.equals(returnType) || returnType == null;
    }

    /**
     * Returns the values of the static fields of a class, or of the non-static
     * fields of an instance, whose type is a onlyFieldsOfThisType.
     */
    public static <T> List<T> getFieldValues(Object instanceOrClass, Class<T> onlyFieldsOfThisType) {
        if (instanceOrClass == null) {
            throw new NullPointerException("InstaceOrClass is null");
        }

        FieldFinder finder = new FieldFinder();
        Class defClass;
        Object instance;

        // A Class argument selects static fields, which are read with a null receiver. Any other
        // object selects the non-static fields of its runtime class.
        if (instanceOrClass instanceof Class) {
            finder = finder.whereStatic();
            defClass = (Class) instanceOrClass;
            instance = null;
        } else {
            finder = finder.whereNotStatic();
            defClass = instanceOrClass.getClass();
            instance = instanceOrClass;
        }
        finder = finder.whereTypeIsA(onlyFieldsOfThisType);
        List<Field> fields = finder.findAll(defClass);

        List<T> values = new ArrayList<T>(fields.size());
        for (Field field : fields) {
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                // The cast is unchecked, so the whereTypeIsA filter is what keeps values of other
                // types out. Values follow the finder's field order, and a null field value is
                // added as null.
                T value = (T) field.get(instance);
                values.add(value);
            } catch (IllegalAccessException ex) {
                // An access failure after setAccessible is rethrown as the unchecked
                // FatalException.
                throw new FatalException(ex);
            }
        }

        return values;
    }

    public static <T> T getField(Object instance, String fieldname, Class<T> fieldType) throws NoSuchFieldException {
        if (instance == null) {
            // A null instance returns null before any lookup is made.
            return null;
        }
        Class instanceType = instance.getClass();
        Field field = null;
        // The search starts at the runtime class and goes up through the superclasses, so private
        // and inherited fields are found. The nearest declaration wins, meaning a subclass field
        // hides a superclass field with the same name.
        while (instanceType != null) {
            try {
                field = instanceType.getDeclaredField(fieldname);
                break;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
            instanceType = instanceType.getSuperclass();
        }

        if (field == null) {
            // The message names the simple class name and the field, for example "Widget.size".
            throw new NoSuchFieldException(instance.getClass().getSimpleName() + "." + fieldname);
        }

        field.setAccessible(true);
        Object value = null;
        try {
            value = field.get(instance);
        } catch (IllegalAccessException e) {
            throw new NoSuchFieldException("IllegalAccess on " + fieldname);
        }

        // fieldType must accept the boxed value. A primitive field is read as its wrapper, and
        // int.class.cast rejects every non-null value, so pass Integer.class for an int field.
        return fieldType.cast(value);
    }


    public static Method getMethodFirst(Class type, String methodName) {
        // Which classes are searched, and which match counts as first, is decided by MethodFinder.
        return new MethodFinder().whereNameEquals(methodName).findFirst(type);
    }

    /**
     * Name built from simple names, with enclosing classes or methods joined by $
     */
    public static String toString(Class type) {
        // Null renders as "".
        if (type == null) {
            return "";
        }
        // Nested, local and anonymous classes have an enclosing class, so they render as the chain
        // of outer names joined by $, such as "Outer$Inner". The anonymous comparator from
        // sortThreads renders as "ReflectUtil$Comparator" through the getSimpleName fallback.
        Class enclosing = type.getEnclosingClass();
        if (enclosing != null) {
            return toString(enclosing) + "$" + getSimpleName(type);
        }
        Method enclosingMethod = type.getEnclosingMethod();
        if (enclosingMethod != null) {
            return toString(enclosingMethod) + "$" + getSimpleName(type);
        }
        return getSimpleName(type);
    }

    private static String getSimpleName(Class type) {
        // Anonymous classes have an empty simple name. They fall back to the simple name of the
        // first directly implemented interface, then to the superclass's simple name, so an
        // anonymous Thread subclass gives "Thread".
        String simpleName = type.getSimpleName();
        if (StringUtil.isNotEmpty(simpleName)) {
            return simpleName;
        }
        try { // for anonymous classes
            if (type.getInterfaces().length > 0) {
                return type.getInterfaces()[0].getSimpleName();
            }
        } catch (Exception e) {
        }
        if (type.getSuperclass() != null) {
            return type.getSuperclass().getSimpleName();
        }
        return "";
    }

    public static String toString(AnnotatedElement element) {
        // Members and classes use their own renderings. Any other annotated element renders its
        // own class followed by " TYPE", so a Package gives "Package TYPE".
        if (element instanceof Member) {
            return toString((Member) element);
        }
        if (element instanceof Class) {
            return toString((Class) element);
        }
        return toString(element.getClass()) + " TYPE";
    }

    public static String toString(Member member) {
        if (member instanceof Method) {
            return toString((Method) member);
        }
        if (member instanceof Constructor) {
            return toString((Constructor) member);
        }
        if (member instanceof Field) {
            return toString((Field) member);
        }
        // Member kinds other than Method, Constructor and Field render as "Owner.name
        // {ImplSimpleName}".
        String classname = toString(member.getDeclaringClass());
        String name = member.getName();
        return String.format("%s.%s {%s}", classname, name, member.getClass().getSimpleName());
    }

    public static String toString(Field field) {
        // The format is "Owner.name Type", so an int field count in Counter gives "Counter.count
        // int".
        String classname = toString(field.getDeclaringClass());
        String name = field.getName();
        return String.format("%s.%s %s", classname, name, toString(field.getType()));
    }

    public static String toString(Method method) {
        // The format is "Owner.name(params)", where toStringParameters names each parameter type
        // through toString(Class).
        String classname = toString(method.getDeclaringClass());
        String name = method.getName();
        String paramStr = toStringParameters(method.getParameterTypes());
        return String.format("%s.%s(%s)", classname, name, paramStr);
    }

    public static String toString(Constructor constructor) {
        // Constructors render without a name, as "Owner(params)".
        String classname = toString(constructor.getDeclaringClass());
        String paramStr = toStringParameters(constructor.getParameterTypes());
        return String.format("%s(%s)", classname, paramStr);
    }

    public static String toClassName(Object obj) {
        if (obj == null) {
            return "";
        }
        return toString(obj.getClass());
    }

    public static String getMessage(Throwable throwable) {
        // Walks the cause chain and returns the first non-null message, so a wrapper with no
        // message of its own reports its cause's message. Returns null if no throwable in the
        // chain has one.
        while (throwable != null) {
            String message = throwable.getMessage();
            if (message != null) {
                return message;
            }
            throwable = throwable.getCause();
        }
        return null;
    }

    public static boolean containsMessage(Throwable throwable, String message) {
        // Each message in the cause chain is checked for the substring, and null messages are
        // skipped.
        while (throwable != null) {
            String current = throwable.getMessage();
            if (current != null && current.contains(message)) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    public static String toStringWithTraceLine(Throwable throwable) {
        // Joins the toString(Throwable) summary to the top frame, giving a form such as
        // "ClassName(message) at app.Pool#take(#88)".
        StringBuilder builder = new StringBuilder();
        builder.append(toString(throwable));
        builder.append(" at ");
        builder.append(toStringTraceLine(throwable));
        return builder.toString();
    }

    public static String toStringFull(Throwable throwable) {
        // Unlike toStringStackTrace(Throwable, int), this gives the full printStackTrace output
        // without folding any frames; null gives "".
        if (throwable == null) {
            return "";
        }
        return toStringStackTrace(throwable);
    }

    public static String toString(ExceptionTrace trace) {
        if (trace == null) {
            return "";
        }
        return trace.toString();
    }

    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // The message is trimmed through SString. When that yields null, the fully qualified class
        // name stands alone; otherwise the form is "className(message)".
        String message = SString.wrap(throwable.getMessage()).trim().toStringIfEmptyNull();
        String className = throwable.getClass().getName();

        if (message != null) {
            return String.format("%s(%s)", className, message);
        } else {
            return className;
        }
    }

    public static String toStringTraceLine(Throwable ex) {
        if (ex == null) {
            return "";
        }
        // A throwable with an empty trace gives "", which includes those rebuilt by
        // deserializeThrowableFromString without a trace part.
        if (ex.getStackTrace().length == 0) {
            return "";
        }
        // Only the top frame is used, in the form "Class#method(#line)", such as
        // "app.Pool#take(#88)".
        return String.format("%s#%s(#%s)", ex.getStackTrace()[0].getClassName(), ex.getStackTrace()[0].getMethodName(), ex.getStackTrace()[0].getLineNumber());
    }

    public static String toStringStackTrace(Thread thread) {
        return toStringStackTrace(thread.getStackTrace());
    }

    public static String toStringStackTrace(StackTraceElement[] trace) {
        return toStringStackTrace(trace, Integer.MAX_VALUE);
    }

    /**
     * limit caps how many non-JDK frames are printed for each throwable in the chain.
     */
    public static String toStringStackTrace(Throwable ex, int limit) {
        StringBuilder builder = new StringBuilder();
        toStringStackTrace(builder, ex, limit);
        return builder.toString();
    }

    public static void toStringStackTrace(StringBuilder builder, Throwable ex, int limit) {
        int i = 0;
        // The heading uses the throwable's own toString. Frames whose class name starts with
        // "java" or "jdk" (javax too) are folded: each run of them becomes one "\tat ..." line and
        // does not count toward limit. With frames app.A, java.X, java.Y, app.B and limit 2, the
        // output is app.A, then "...", then app.B; with limit 1 only app.A is printed.
        builder.append(ex).append("\n");
        boolean skipping = false;
        for (StackTraceElement element : ex.getStackTrace()) {
            if (element.getClassName().startsWith("java") || element.getClassName().startsWith("jdk")) {
                if (!skipping) {
                    builder.append("\tat ...\n");
                }
                skipping = true;
            } else {
                skipping = false;
                i++;
                builder.append("\tat ").append(element.toString()).append("\n");
                if (i >= limit) {
                    break;
                }
            }
        }
        // Each cause follows "Caused by: " and starts its own count, so with limit 3 and two
        // causes up to nine frames are printed.
        if (ex.getCause() != null) {
            builder.append("Caused by: ");
            toStringStackTrace(builder, ex.getCause(), limit);
        }
    }

    /**
     * Every frame counts and none are folded. The check runs after appending, so a limit of 0 or
     * below still prints the first frame. Each line is a tab followed by the frame.
     */
    public static String toStringStackTrace(StackTraceElement[] trace, int limit) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (StackTraceElement element : trace) {
            i++;
            builder.append("\t").append(element).append("\n");
            if (i >= limit) {
                break;
            }
        }
        return builder.toString();
    }

    public static String toStringStackTrace(Throwable ex) {
        if (ex == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.getBuffer().toString();
    }

    public static String toString(StackTraceElement element) {
        return element.toString();
    }

    public static String toStringStackTrace() {
        // The captured trace includes, near its top, the frames of these helper calls themselves.
        return toStringStackTrace(Thread.currentThread());
    }

    /**
     * Each type is rendered with toString(Class), so nested types show as "Outer$Inner", and the
     * names are joined with ", ".
     */
    public static String toStringParameters(Class... paramTypes) {
        Object[] paramTypeNames = new Object[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            paramTypeNames[i] = toString(paramTypes[i]);
        }
        String paramStr = StringUtil.join(", ", paramTypeNames);
        return paramStr;
    }

    public static String toStringMethodCall(Method method, Object instance, Object... paramValues) {
        return toStringMethodCall(toString(method), instance, paramValues);
    }

    /**
     * Builds three labelled lines: the signature, the arguments rendered by toStringArgs, and the
     * instance rendered by toStringDebug, where null shows its type as <NULL>.
     */
    public static String toStringMethodCall(String methodSig, Object instance, Object... paramValues) {
        StringBuilder builder = new StringBuilder();

        builder.append("METHOD:    ").append(methodSig).append("\n");
        builder.append("ARGUMENTS: (").append(toStringArgs(paramValues)).append(")\n");
        builder.append("INSTANCE:  ").append(toStringDebug(instance)).append("\n");

        return builder.toString();
    }

    public static String toStringMethodCallShort(String method, Class[] argTypes, Object args) {

        // args may be an object array or anything Iterables treats as iterable, and a primitive
        // array fails the Object[] cast. A value of another kind, or a count that differs from
        // argTypes, comes back as a descriptive string rather than an exception.
        Object[] argValues;
        if (args.getClass().isArray()) {
            argValues = (Object[]) args;
        } else if (Iterables.isIterable(args)) {
            List argValuesTemp = new LinkedList();
            for (Object arg : Iterables.iterate(args)) {
                argValuesTemp.add(arg);
            }
            argValues = ArrayUtil.toArray(argValuesTemp, Object.class);
        } else {
            return method + "(" + toStringParameters(argTypes) + ") argValues unknown type: " + args;
        }
        if (argValues.length != argTypes.length) {
            return method + "(" + toStringParameters(argTypes) + ") argValues wrong number " + argValues.length + " type: " + args;
        }
        StringBuilder builder = new StringBuilder();

        builder.append(method).append("(");

        boolean first = true;
        for (int i = 0; i < argTypes.length; i++) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            // Each argument prints as its debug string followed by the declared simple type from
            // argTypes in angle brackets, not its runtime class.
            builder.append(String.format("%s <%s>", StringUtil.toStringDebug(argValues[i]), argTypes[i].getSimpleName()));
        }
        return builder.append(")").toString();
    }

    public static String toStringDebug(Object obj) {
        // Appends the runtime simple class name in angle brackets to StringUtil's debug rendering,
        // or NULL when obj is null.
        return StringUtil.toStringDebug(obj) + " <" + (obj == null ? "NULL" : obj.getClass().getSimpleName()) + ">";
    }

    public static String toStringTypes(Class[] types) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(types[i].getSimpleName());
        }
        return names.toString();
    }

    public static String toStringArgs(Object[] args) {
        StringBuilder buffer = new StringBuilder();
        // Each argument is rendered with toStringDebug, so every value carries its runtime type.
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(toStringDebug(args[i]));
        }
        return buffer.toString();
    }

    public static String toString(Method method, Object[] args) {
        // Uses the declaring class's simple name instead of the enclosing-chain form of
        // toString(Class), and shows argument values in place of parameter types.
        return String.format("%s.%s(%s)", method.getDeclaringClass().getSimpleName(), method.getName(), toStringArgs(args));
    }

    public static void serializeMethod(ObjectOutputStream out, Method method) throws IOException {
        // Writes the declaring class, the name and the parameter types in that order, and
        // deserializeMethod reads them back in the same order. The reading side must be able to
        // load the serialized classes.
        out.writeObject(method.getDeclaringClass());
        out.writeObject(method.getName());
        out.writeObject(method.getParameterTypes());
    }

    public static Method deserializeMethod(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
        Class declaring = (Class) in.readObject();
        String name = (String) in.readObject();
        Class[] argTypes = (Class[]) in.readObject();
        // getMethod resolves public methods only, so a non-public method that was written out
        // fails here with NoSuchMethodException.
        Method method = declaring.getMethod(name, argTypes);
        return method;
    }

    public static void serializeConstructor(ObjectOutputStream out, Constructor constructor) throws IOException {
        // Follows the same pattern as serializeMethod but writes no name, only the declaring class
        // and then the parameter types.
        out.writeObject(constructor.getDeclaringClass());
        out.writeObject(constructor.getParameterTypes());
    }

    public static Constructor deserializeConstructor(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
        Class declaring = (Class) in.readObject();
        Class[] argTypes = (Class[]) in.readObject();
        // getConstructor also resolves public constructors only.
        Constructor constructor = declaring.getConstructor(argTypes);
        return constructor;
    }

    public static String serializeThrowableToString(Throwable ex) {
        if (ex == null) {
            return null;
        }

        String message = ex.getMessage();
        StackTraceElement[] traceArray = ex.getStackTrace();
        String str;
        if (traceArray.length > 0) {
            StackTraceElement element = traceArray[0];
            String traceStr = String.format("%s#%s:%s#%s", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber());
            str = String.format("%s:: %s {[%s]}", ex.getClass().getName(), StringUtil.ifNull(message), traceStr);
        } else {
            str = String.format("%s:: %s", ex.getClass().getName(), StringUtil.ifNull(message));
        }

        return str;
    }

    /*
    * Format: classname:: message {[class#method:file#line]}, the trace part is optional
    * */
    public static Throwable deserializeThrowableFromString(String input) throws TransformException {
        // Blank input gives null, matching serializeThrowableToString's null for a null throwable.
        if (StringUtil.isEmptyTrim(input)) {
            return null;
        }

        try {
            StringParser parser = new StringParser(input);
            String classname = parser.takeToString("::");
            if (!parser.ifNextStringSkip("::")) {
                throw new TransformException("Does not match pattern \"classname:: message\", parser:" + parser);
            }

            // Trimming removes the space that follows "::" in the serialized form.
            String message = parser.takeToString("{[").trim();
            StackTraceElement[] trace = new StackTraceElement[0];
            // The optional trace part rebuilds a single frame. A non-numeric line number makes
            // parseInt throw, and the generic catch turns that into a TransformException.
            if (parser.ifNextStringSkip("{[")) {
                String declaringClass = parser.takeToAndSkip('#');
                String methodName = parser.takeToAndSkip(':');
                String filename = parser.takeToAndSkip('#');
                int lineno = Integer.parseInt(parser.takeToString("]}"));

                trace = new StackTraceElement[]{new StackTraceElement(declaringClass, methodName, filename, lineno)};
            }

            // Class.forName loads and initializes the named class before the type check. A
            // Throwable type without a public (String) constructor then fails with
            // NoSuchMethodException, which is wrapped in TransformException.
            Class type = Class.forName(classname);
            // only construct Throwable types named by the input
            if (!Throwable.class.isAssignableFrom(type)) {
                throw new TransformException("Not a Throwable type: " + classname);
            }
            Constructor constructor = type.getConstructor(String.class);
            Throwable throwable = (Throwable) constructor.newInstance(message);
            // Replaces the trace captured by the constructor with the parsed frame, or with an
            // empty trace when none was given, so the deserializing call's frames do not show.
            throwable.setStackTrace(trace);
            return throwable;

        } catch (TransformException ex) {
            // Rethrown as it is, so parser errors are not wrapped a second time by the generic
            // catch.
            throw ex;
        } catch (Exception ex) {
            throw new TransformException(ex);
        }
    }

    public static String toFullName(Thread thread) {
        // Prefixes the thread group names from the root down, each followed by "/", for example
        // "system/main/worker-1". A thread with no group, such as a terminated one, shows only its
        // name.
        StringBuilder builder = new StringBuilder();
        ThreadGroup group = thread.getThreadGroup();
        while (group != null) {
            builder.insert(0, group.getName() + "/");
            group = group.getParent();
        }
        builder.append(thread.getName());
        return builder.toString();
    }

    public static Comparator<Thread> sortThreads() {
        return new Comparator<Thread>() {
            @Override
            public int compare(Thread o1, Thread o2) {
                // Threads that are DfThread instances sort before all others, and within each side
                // the order is by full name ignoring case. A DfThread named system/main/z
                // therefore comes before a plain thread named system/main/a.
                boolean o1df = o1 instanceof DfThread;
                boolean o2df = o2 instanceof DfThread;
                if (o1df == o2df) {
                    return toFullName(o1).compareToIgnoreCase(toFullName(o2));
                }
                // Reached only when exactly one of the two threads is a DfThread.
                return (o1df) ? -1 : 1;
            }
        };
    }

    public static void printThreadDump(OutputStream stream) {
        // Writes through a PrintWriter in the platform default charset and flushes it without
        // closing it, so the stream stays open for the caller. Sorting with sortThreads is what
        // lets a single "OTHER THREADS" header mark the switch between the two groups.
        PrintWriter out = new PrintWriter(stream);
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();

        List<Thread> orderThreads = new ArrayList<Thread>(threadMap.size());
        for (Thread thread : threadMap.keySet()) {
            orderThreads.add(thread);
        }
        Collections.sort(orderThreads, sortThreads());

        boolean first = true;

        // The count uses grouping separators. The "DF THREADS" header is printed even when no
        // DfThread follows.
        out.printf("COUNT: %,d%n", orderThreads.size());
        out.println("DF THREADS");
        for (Thread thread : orderThreads) {
            StackTraceElement[] trace = threadMap.get(thread);
            // The first non-DfThread in sorted order prints the header once, and after that first
            // stays false.
            if (!(thread instanceof DfThread) && first) {
                out.println("OTHER THREADS");
                first = false;
            }
            StringBuilder status = new StringBuilder();

            // A live daemon thread shows as, for example, "RUNNABLE BACKGROUND ", and a terminated
            // thread shows "DEAD ". Each thread's heading reads "fullName: status [id]", followed
            // by its frames indented by two spaces and a blank line.
            if (!thread.isAlive()) {
                status.append("DEAD ");
            } else {
                status.append(thread.getState());
                status.append(" ");
            }

            if (thread.isDaemon()) {
                status.append("BACKGROUND ");
            }
            out.printf("%s: %s [%,d]%n", toFullName(thread), status, thread.getId());
            for (StackTraceElement element : trace) {
                out.printf("  %s%n", toString(element));
            }
            out.println();
        }
        out.flush();
    }

    public static String toStringThreadDump() {
        // ByteArrayOutputStream.toString decodes with the platform default charset, which matches
        // the PrintWriter's encoding. 1024 is only the starting buffer size.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        printThreadDump(stream);
        return stream.toString();
    }

	public static Object getKotlinClassObject(Class type) {
        try {
            // getField finds public fields only, inherited ones included, and the field is read
            // statically. A missing, non-static or unreadable field gives null rather than an
            // exception.
            Field field = type.getField("object$");
            if (!Modifier.isStatic(field.getModifiers())) {
                return null;
            }
            field.setAccessible(true);
            Object instance = field.get(null);
            return instance;
        } catch (IllegalAccessException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        }
	}

    public static <A extends Annotation> A getAnnotation(Object obj, Class<A> annType) {
        // An enum constant reads the annotation from the public field that declares it, so RED in
        // Color reads the annotations written on RED. A Class, Method, Field or other
        // AnnotatedElement answers for itself, so passing String.class reads String's annotations,
        // not those of Class. Any other object reads from its runtime class.
        if (obj.getClass().isEnum()) {
            Enum en = (Enum) obj;
            try {
                return en.getDeclaringClass().getField(en.name()).getAnnotation(annType);
            } catch (NoSuchFieldException ex) {
                throw new RuntimeException(ex);
            }
        } else if (obj instanceof AnnotatedElement) {
            return ((AnnotatedElement) obj).getAnnotation(annType);
        } else {
            return obj.getClass().getAnnotation(annType);
        }
    }

}
