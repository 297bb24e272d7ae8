/*
 * Holds transform factories indexed by source type, plus a list of supertype factories, and builds
 * transforms on request. Each register call adds the given factory and its inverse. A later
 * registration for the same source and result pair replaces the earlier one. Registration is
 * synchronized; lookup copies the lists under the lock and runs the factories outside it.
 * findLocalTransformFor always returns null here.
 */
package welmevia.shared.transform;

import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.reflect.ReflectUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A Set of Transforms
 */
public class MutableTransformSet implements TransformSet {
    /**
     * Each source-class entry holds factories with distinct result types, as _add enforces.
     */
    private final MultiValueMap<Class, TypedTransformFactory> transformMap;
    /**
     * Matched by ReflectUtil.isSubType at lookup time rather than by exact key, and never
     * deduplicated.
     */
    private final List<TypedTransformFactory> superTypeFactories;
    private final String name;
    private final TransformSet next;

    public MutableTransformSet(String name) {
        this(name, null);
    }

    public MutableTransformSet(String name, TransformSet next){
        transformMap = new MultiValueMap<Class, TypedTransformFactory>();
        superTypeFactories = new ArrayList<TypedTransformFactory>(10);
        this.name = name;
        this.next = next;
    }

    @Override
    public String toString() {
        return String.format("TransformSet(%s)[%s]",name,next);
    }

    public synchronized void register(Class sourceType, Class resultType, TransformFactory factory) {
        register(new TransformFactoryTyper(sourceType, resultType, factory));
    }

    /**
     * Registering String to Integer also registers the inverted Integer to String factory, which
     * can replace an earlier factory for that reverse pair.
     */
    public synchronized void register(TypedTransformFactory factory) {
        //add Factory
        _add(factory);
        //add inverted Factory
        _add(new InvertedTypedTransformFactory(factory));
    }

    public synchronized void register(Transform transform) {
        // Both the transform and its inverse are wrapped as factories, so each direction is found
        // under its own source type.
        _add(TransformFactories.wrap(transform));
        _add(TransformFactories.wrap(new InvertTransform(transform)));
    }

    public synchronized void registerSuperType(Transform transform) {
        registerSuperType(TransformFactories.wrap(transform));
    }

    public synchronized void registerSuperType(TypedTransformFactory factory) {
        // Only the given direction is added here; no inverse is registered for supertype
        // factories.
        superTypeFactories.add(factory);
    }

    /**
     * Called only from synchronized methods, which guard transformMap.
     */
    private void _add(TypedTransformFactory factory) {
        // replace any factory with the same source and result type
        Iterator<TypedTransformFactory> iter = transformMap.getList(factory.getSourceType()).iterator();
        while (iter.hasNext()) {
            if (iter.next().getResultType().equals(factory.getResultType())) {
                iter.remove();
            }
        }
        transformMap.put(factory.getSourceType(), factory);
    }

    public TransformSet getNext() {
        return next;
    }
    
    @NotNull
    public List<Transform> findLocalTransformsFor(@NotNull Transformer transformer,@NotNull final Class sourceType) {
        List<TypedTransformFactory> factories;
        List<TypedTransformFactory> superFactories;
        synchronized (this) {
            // The copies are taken under the lock so that registrations running alongside cannot
            // disturb the iteration below.
            factories = new ArrayList<TypedTransformFactory>(transformMap.getList(sourceType));
            superFactories = new ArrayList<TypedTransformFactory>(superTypeFactories);
        }
        List<Transform> transforms = new ArrayList<Transform>(factories.size());
        for (TypedTransformFactory factory : factories) {
            // The requested sourceType is passed with the factory's own result type; a factory may
            // return null to decline, and that result is skipped.
            Transform transform = factory.toTransform(transformer, sourceType, factory.getResultType());
            if (transform != null) {
                transforms.add(transform);
            }
        }
        for (TypedTransformFactory factory : superFactories) {
            // Applies when isSubType holds for the factory's source type and the requested type;
            // these transforms come after the exact-match ones in the result.
            if (ReflectUtil.isSubType(factory.getSourceType(), sourceType)) {
                Transform transform = factory.toTransform(transformer, sourceType, factory.getResultType());
                if (transform != null) {
                    transforms.add(transform);
                }
            }
        }
        return transforms;
    }

    public Transform findLocalTransformFor(@NotNull Transformer transformer,@NotNull final Class sourceType, @NotNull Class resultType) {
        return null;
    }
}
