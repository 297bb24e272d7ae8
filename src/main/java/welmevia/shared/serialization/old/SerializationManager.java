/*
 * Keeps, for each class, the factory that yields a string serializer, and finds one on demand when
 * none is registered. Lookup tries, in order: the factory map; a factory built from the class's
 * SerializableBy or SerializeSelf annotation or from a transform to String; each universal factory
 * in registration order; and finally the parent manager. Factories found by the local steps are
 * stored in the map, but those from the parent are not. Serializers are handed out wrapped, so
 * null and blank strings deserialize to null.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializationManager implements Serializable, SerializerFactoryStore {
    /**
     * A ConcurrentHashMap, so a null type or factory is rejected with NullPointerException.
     */
    private final Map<Class, SerializerFactory> factoryMap;
    /**
     * Searched in insertion order; the first factory whose isApplicableTo accepts a type is used
     * and cached for that type.
     */
    private final List<UniversalSerializerFactory> universalFactories;
    private final SerializationManager parent;
    private final TransformLocator transformLocator;

    public SerializationManager() {
        this(null, null);
    }

    public SerializationManager(SerializationManager parent) {
        this(parent, null);
    }

    public SerializationManager(TransformLocator locator) {
        this(null, locator);
    }

    public SerializationManager(SerializationManager parent, TransformLocator locator) {
        this.factoryMap = new ConcurrentHashMap(10);
        this.universalFactories = new ArrayList(3);
        this.parent = parent;
        transformLocator = locator;
    }

    public <T> void defineSerializer(Class<T> type, StringSerializer<T> serializer) {
        defineFactory(type, new SingletonSerializerFactory(serializer));
    }

    public void defineUniversal(UniversalSerializerFactory factory) {
        universalFactories.add(factory);
    }

    /**
     * A universal factory registered here also joins the universal list and can serve other types;
     * defineUniversal only adds a factory to that list.
     */
    public void defineFactory(Class type, SerializerFactory factory) {
        if (factory instanceof UniversalSerializerFactory) {
            universalFactories.add((UniversalSerializerFactory) factory);
        }
        factoryMap.put(type, factory);
    }

    public <T> SerializedString serialize(T obj) {
        if (obj == null) {
            return null;
        }
        // Looks up by the runtime class, so a subclass uses its own serializer and not that of the
        // declared type.
        StringSerializer<T> serializer = requireSerializer((Class<T>) obj.getClass());
        return serializer.serialize(obj);
    }

    public <T> T deserialize(String input, Class<T> type) throws DeserializeException {
        StringSerializer<T> serializer = requireSerializer(type);
        return serializer.deserialize(input);
    }

    public <T> StringSerializer<T> requireSerializer(Class<T> type) {
        StringSerializer<T> serializer = getSerializer(type);
        if (serializer == null) {
            throw new IllegalArgumentException(
                    "No Serializer found for type \"" + type.getSimpleName() + "\""
            );
        }
        return serializer;
    }

    /**
     * Wraps the factory's serializer anew on each call; the factory receives this manager, so it
     * can look up serializers for nested types.
     */
    public <T> StringSerializer<T> getSerializer(Class<T> type) {
        SerializerFactory factory = getFactory(type);
        if (factory == null) {
            return null;
        }
        return new SerializerWrapper(factory.getSerializer(this, type));
    }

    public <T> Transform<T, String> getTransform(Class<T> type) {
        StringSerializer<T> serializer = getSerializer(type);
        if (serializer == null) {
            return null;
        }
        return new SerializerTransformAdaptor(serializer, type);
    }

    public SerializerFactory getFactory(Class type) {
        SerializerFactory factory = factoryMap.get(type);
        if (factory != null) {
            return factory;
        }
        // Registered through defineFactory, so it is cached and, if universal, also added to the
        // universal list.
        factory = buildAnnotatedFactory(type);
        if (factory != null) {
            defineFactory(type, factory);
            return factory;
        }
        for (UniversalSerializerFactory universalFactory : universalFactories) {
            if (universalFactory.isApplicableTo(type)) {
                factory = universalFactory;
                factoryMap.put(type, factory);
                return factory;
            }
        }
        // The parent's answer is not cached, so each lookup of such a type repeats the local steps
        // before delegating.
        if (parent != null) {
            return parent.getFactory(type);
        }
        return null;
    }

    /**
     * SerializableBy takes precedence over SerializeSelf, which takes precedence over a transform;
     * returns null when none applies.
     */
    public SerializerFactory buildAnnotatedFactory(Class type) {
        SerializerFactory factory = null;
        factory = trySerializeByAnnotation(type);
        if (factory != null) {
            return factory;
        }
        factory = trySerializeSelfAnnotation(type);
        if (factory != null) {
            return factory;
        }
        factory = tryTransform(type);
        if (factory != null) {
            return factory;
        }
        return null;
    }

    private SerializerFactory trySerializeByAnnotation(Class type) {
        SerializableBy serializableByAnn;
        serializableByAnn = (SerializableBy) type.getAnnotation(
                SerializableBy.class);
        if (serializableByAnn == null) {
            return null;
        }
        Class serializeBy = serializableByAnn.value();
        // The factory case is checked first, so a class implementing both interfaces is used as a
        // factory; any other class throws.
        if (SerializerFactory.class.isAssignableFrom(serializeBy)) {
            return (SerializerFactory) ReflectUtil.newInstance(serializeBy);
        } else if (StringSerializer.class.isAssignableFrom(serializeBy)) {
            StringSerializer serializer = (StringSerializer)
                    ReflectUtil.newInstance(serializeBy);
            return new SingletonSerializerFactory(serializer);
        } else {
            throw new IllegalArgumentException(
                    "SerializeBy incorrectly used, must specify either Serializer, SerializerFactory"
            );
        }
    }

    private SerializerFactory trySerializeSelfAnnotation(Class type) {
        if (!type.isAnnotationPresent(SerializeSelf.class)) {
            return null;
        }
        // The AnnotatedSerializer constructor may call back into this manager for the intermediate
        // type, so building one can recurse.
        StringSerializer serializer = new AnnotatedSerializer(this, type);
        return new SingletonSerializerFactory(serializer);
    }

    /**
     * Returns null when there is no locator or when it finds no transform from the type to String.
     */
    private SerializerFactory tryTransform(Class type) {
        if (transformLocator == null) {
            return null;
        }
        Transform transform = transformLocator.findTransform(type, String.class);
        if (transform == null) {
            return null;
        }
        TransformSerializer serializer = new TransformSerializer(transform);
        return new SingletonSerializerFactory(serializer);
    }
}
