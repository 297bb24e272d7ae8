/*
 * Builds a string serializer for a type from its own annotated members: a public instance method
 * marked StringSerializeOld produces an intermediate value, and a public static method or public
 * constructor marked Deserialize rebuilds the object from that value. The constructor scans the
 * type, checks the shape of both members, and then picks a secondary serializer that turns the
 * intermediate value into a string and back. Serializing runs the annotated method and then the
 * secondary. Deserializing runs the secondary and then the Deserialize member, passing the manager
 * first when the serialize method takes one.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.functor.ConstructorFunctor;
import welmevia.shared.functor.Functor;
import welmevia.shared.functor.MethodFunctor;
import welmevia.shared.reflect.ReflectUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <tt>AnnotatedSerializer</tt> is a <tt>StringSerializer</tt> built from annotated methods.<br/>
 * To make a class "<b><tt>SerializeSelf</tt></b>" simply define two methods and annotate them
 * with <b><tt>Serialize</tt></b> and <b><tt>Deserialize</tt></b>. <tt>AnnotatedSerializer</tt> will look for the two methods and try the following: <br/>
 * <dl>
 * <dt><b>Possible Serializes:</b></dt>
 * <dd><tt>{@literal @}Serialize public Node&nbsp;&nbsp;serialize(SerializationManager mgr)</tt></dd>
 * <dd><tt>{@literal @}Serialize public SerializedString serialize(SerializationManager mgr)</tt></dd>
 * <dd><tt>{@literal @}Serialize public Node&nbsp;&nbsp;serialize()</tt></dd>
 * <dd><tt>{@literal @}Serialize public SerializedString serialize()</tt></dd>
 * <dt><b>Possible Deserializes:</b></dt>
 * <dd><tt>{@literal @}Deserialize public static T     deserialize(SerializationManager mgr, Node)</tt></dd>
 * <dd><tt>{@literal @}Deserialize public static T     deserialize(SerializationManager mgr, SerializedString)</tt></dd>
 * <dd><tt>{@literal @}Deserialize public static T     deserialize(Node)</tt></dd>
 * <dd><tt>{@literal @}Deserialize public static T     deserialize(SerializableString)</tt></dd>
 * <dt><b>The Deserialize argument type must match the Serialize return type, except that a
 * SerializedString result may be read back from a String.</b></dt>
 * </dl>
 */
public class AnnotatedSerializer<T>
        implements StringSerializer<T> {
    /**
     * Wraps the one instance method marked StringSerializeOld; its return type selects the
     * secondary serializer.
     */
    private Functor<?> serializeFunctor;
    /**
     * Wraps either a static method or a constructor marked Deserialize, whichever was found.
     */
    private Functor<T> deserializeFunctor;
    /**
     * Taken from the Deserialize annotation; when false, a null input string yields null without
     * reaching the secondary or the Deserialize member.
     */
    private boolean acceptNull = false;
    /**
     * Converts between the intermediate value and its string form; it is assigned as the last step
     * of the constructor.
     */
    private StringSerializer secondary;
    private SerializationManager manager;
    /**
     * True when the serialize method takes the manager; the Deserialize member must then take the
     * manager as its first argument.
     */
    private boolean serializationAware = false;
    private boolean deserializationAware = false;


    /**
     * Throws IllegalArgumentException if either member is missing, repeated, wrongly static or
     * non-static, or takes anything beyond the optional manager, so a constructed instance always
     * has both functors and a secondary set.
     */
    @SuppressWarnings("unchecked")
    public AnnotatedSerializer(SerializationManager manager
            , Class<T> type) {
        this.manager = manager;
        // Loop over all method checking if we have either @Serialize or @Deserialize
        for (Method method : type.getMethods()) {
            // getMethods lists public methods including inherited ones, so an annotated superclass
            // method also counts toward the once-only limit.
            if (method.isAnnotationPresent(StringSerializeOld.class)) {
                if (serializeFunctor != null) {
                    throw new IllegalArgumentException(
                            String.format("@Serialize \"%s\" cannot specified more than once"
                                    , method));
                }
                if (Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(
                            String.format("@Serialize \"%s\" cannot be static"
                                    , method));
                }
                // Accepts either a lone SerializationManager parameter or none; the flag set here
                // is recomputed from the functor below.
                if (ReflectUtil.hasSignature(method, SerializationManager.class)) {
                    serializationAware = true;
                    serializeFunctor = new MethodFunctor(method);
                } else if (ReflectUtil.hasSignature(method)) {
                    serializationAware = false;
                    serializeFunctor = new MethodFunctor(method);
                } else {
                    throw new IllegalArgumentException(
                            String.format("@Serialize \"%s\" must not require arguments", method));
                }
            }
            if (method.isAnnotationPresent(Deserialize.class)) {
                if (deserializeFunctor != null) {
                    throw new IllegalArgumentException(
                            String.format("@Deserialize \"%s\" cannot specified more than once"
                                    , method));
                }
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(
                            String.format("@Deserialize \"%s\" must be static", method));
                }
                deserializeFunctor = new MethodFunctor(method);
                acceptNull = method.getAnnotation(Deserialize.class).acceptNull();
            }
        }
        // Loop over all constructor check if we have @Deserialize
        for (Constructor constructor : type.getConstructors()) {
            if (constructor.isAnnotationPresent(Deserialize.class)) {
                // Constructors share the once-only limit with methods, so a type cannot mark both
                // a static method and a constructor with Deserialize.
                if (deserializeFunctor != null) {
                    throw new IllegalArgumentException(
                            String.format("@Deserialize \"%s\" cannot specified more than once"
                                    , constructor));
                }
                deserializeFunctor = new ConstructorFunctor(constructor);
                acceptNull = ((Deserialize) constructor.getAnnotation(Deserialize.class)).acceptNull();
            }
        }
        if (serializeFunctor == null) {
            throw new IllegalArgumentException(
                    String.format("@Serialize missing on \"%s\" must be specified once", type.getName()));
        }
        if (deserializeFunctor == null) {
            throw new IllegalArgumentException(
                    String.format("@Serialize missing on \"%s\" must be specified once", type.getName()));
        }
        // Second shape check on the functor's argument types; its result overrides the flag set in
        // the loop, and the Deserialize check below depends on it.
        if (ReflectUtil.hasSignature(serializeFunctor.getArgTypes(), null, SerializationManager.class)) {
            serializationAware = true;
        } else if (ReflectUtil.hasSignature(serializeFunctor.getArgTypes(), new Class[]{null})) {
            serializationAware = false;
        } else {
            throw new IllegalArgumentException(String.format(
                    "@Serialize can only optionally require the SerializationManager as an argument, "
                            + serializeFunctor)
            );
        }
        if (serializationAware) {
            // Deserialize must then take the SerializationManager as its first argument
            if (!ReflectUtil.hasSignature(deserializeFunctor.getArgTypes(), SerializationManager.class, null)) {
                throw new IllegalArgumentException(String.format(
                        "@Deserialize can only optionally require the SerializationManager as an argument, "
                                + deserializeFunctor)
                );
            }
        } else {
            // Without the manager, the Deserialize member must match the same single-element
            // pattern used for the serialize side.
            if (!ReflectUtil.hasSignature(deserializeFunctor.getArgTypes(), new Class[]{null})) {
                throw new IllegalArgumentException(String.format(
                        "@Deserialize can only optionally require the SerializationManager as an argument, "
                                + deserializeFunctor)
                );
            }
        }
        // Must run last, because it reads serializationAware and the types of both functors.
        secondary = determineSecondarySerializer();
    }

    /**
     * Compares the serialize return type with the Deserialize value argument, which is at index 1
     * when the manager comes first and at index 0 otherwise. Equal types are handed to the
     * manager's serializer for that type, which the manager may build on demand. SerializedString
     * paired with String gets a pass-through, and any other pair throws. For example, a method
     * returning SerializedString with deserialize(SerializationManager, String) gives argPos 1,
     * the types SerializedString and String, and so the pass-through.
     */
    private StringSerializer determineSecondarySerializer() {
        int argPos;
        if (serializationAware) {
            argPos = 1;
        } else {
            argPos = 0;
        }
        Class serializerType = serializeFunctor.getReturnType();
        Class deserializerType = deserializeFunctor.getArgTypes()[argPos];
        StringSerializer serializer;
        if (serializerType.equals(deserializerType)) {
            serializer = manager.requireSerializer(serializerType);
        } else if (serializerType.equals(SerializedString.class)
                && deserializerType.equals(String.class)) {
            // Pass-through: the serialized value already is a SerializedString
            // and the deserializer takes the raw String
            return new StringSerializer() {
                public SerializedString serialize(Object instance) {
                    return (SerializedString) instance;
                }

                public Object deserialize(String input) throws DeserializeException {
                    return input;
                }
            };
        } else {
            throw new IllegalArgumentException((String.format(
                    "Serialize and Deserialize Methods do not match in Secondary Type")));
        }
        return serializer;
    }

    /**
     * A null instance gives null without calling the annotated method; otherwise the method's
     * result goes straight to the secondary.
     */
    public SerializedString serialize(T instance) {
        if (instance == null) {
            return null;
        }
        Object value;
        if (serializationAware) {
            value = serializeFunctor.invoke(instance, manager);
        } else {
            value = serializeFunctor.invoke(instance);
        }
        return secondary.serialize(value);
    }

    public T deserialize(String input) throws DeserializeException {
        // Null returns null here only when acceptNull is false; with acceptNull true, null reaches
        // the secondary and then the Deserialize member.
        if (input == null & !acceptNull) {
            return null;
        } else {
            Object value = secondary.deserialize(input);
            T t;
            if (serializationAware) {
                // The manager goes first here, matching the argument order required of the
                // Deserialize member.
                t = deserializeFunctor.invoke(manager, value);
            } else {
                t = deserializeFunctor.invoke(value);
            }
            return t;
        }
    }
}
