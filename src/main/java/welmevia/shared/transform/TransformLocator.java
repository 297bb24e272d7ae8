/*
 * Finds, caches and applies conversions between classes. Each lookup walks a chain of
 * TransformSets, starting from the set built from the constructor arguments and following getNext
 * until it returns null. Results are stored in the TransformCache, and misses are stored as the
 * NONE sentinel so a repeated failure skips the search. findTransform tries identity, then a cast,
 * then the cache, then each set directly, and finally a graph search that composes transforms or
 * inverts a reverse chain. transformTo uses it and adds handling for null sources, arrays,
 * collections and comma-separated Strings.
 */
package welmevia.shared.transform;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.Chain;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Iterables;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.reflect.FieldFinder;
import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FactorySourceSet;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.SingletonFactorySourceSet;
import welmevia.shared.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class TransformLocator
        implements TransformSet, Transformer {
    protected static final Logger log = Logger.getLogger(TransformLocator.class);

    /**
     * Checked before any chain walk and filled after it; it holds both the per-source lists from
     * findTransforms and the per-pair results from findTransform.
     */
    private final TransformCache cache;

    private final TransformSet transformSet;

    /**
     * Package-private and replaceable through withLoader; getInstance reads it on every call.
     */
    FactorySourceSet loader = new SingletonFactorySourceSet();

    /**
     * The search loops below start from the set returned by wrap and follow getNext until it
     * returns null.
     */
    public TransformLocator(TransformCache cache, TransformSet... transformSets) {
        this.cache = cache;
        this.transformSet = TransformSetCollection.wrap(transformSets);
    }

    /**
     * Changes this locator in place and returns it for chaining, so on a shared instance such as
     * TransformDiContext.LOCATOR the change reaches every user.
     */
    public TransformLocator withLoader(FactorySourceSet loader) {
        this.loader = loader;
        return this;
    }

    @Override
    public String toString() {
        return "Locator," + transformSet;
    }

    /**
     * When this locator is used as a TransformSet, it answers local lookups from its cache only
     * and then passes the chain on to the wrapped sets.
     */
    @Override
    public TransformSet getNext() {
        return transformSet;
    }

    @Override
    public Collection<Transform> findLocalTransformsFor(Transformer transformer, Class sourceType) {
        return cache.findLocalTransformsFor(transformer, sourceType);
    }

    @Override
    public Transform findLocalTransformFor(Transformer transformer, Class sourceType, Class resultType) {
        return cache.findLocalTransformFor(transformer, sourceType, resultType);
    }

    /**
     * A null cache entry means the list is not yet computed. On a miss, the transforms for the
     * normalized source are gathered from every set in chain order. The list is stored even when
     * empty, so the chain is not walked again while the cache keeps the entry. Callers get a fresh
     * copy, so changing it leaves the cached list untouched.
     */
    @SuppressWarnings("unchecked")
    public final <S> List<Transform<S, ?>> findTransforms(Class<S> sourceType) {
        sourceType = ReflectUtil.normalize(sourceType);
        Collection<Transform> list = cache.findLocalTransformsFor(this, sourceType);
        if (list == null) {
            list = new LinkedList<Transform>();
            TransformSet transformSet = this.transformSet;
            do {
                Collection<Transform> localTransforms = transformSet.findLocalTransformsFor(this, sourceType);
                if (localTransforms != null) {
                    list.addAll(localTransforms);
                }
                transformSet = transformSet.getNext();
            } while (transformSet != null);
            cache.putList(sourceType, list);
        } else {
            log.trace("Returning Cached Transform List for " + sourceType);
        }

        List<Transform<S, ?>> transformList = new LinkedList<Transform<S, ?>>();
        for (Transform transform : list) {
            transformList.add(transform);
        }
        return transformList;
    }

    /**
     * Chain order decides which transform is first, so transforms from earlier sets come first.
     * Returns null when the type has none.
     */
    public final <S> Transform<S, ?> findFirstTransform(Class<S> sourceType) {
        List<Transform<S, ?>> list = findTransforms(sourceType);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Opens a factory from the loader under the label "transform" and closes it through
     * try-with-resources once the instance is taken. DiTransientException and RuntimeException,
     * including any raised while closing, are rethrown as FatalException naming the type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> type) {
        final FactorySource<T> source = loader.getFactorySource(type);

        try {
            try (Factory<T> factory = source.open("transform")) {
                return factory.getInstance();
            }
        } catch (DiTransientException | RuntimeException ex) {
            throw new FatalException(String.format("<%s>: error getting instance", type.getSimpleName()), ex);
        }
    }

    /**
     * Equal classes return an IdentityTransform, and a true ReflectUtil.isSubType(resultType,
     * sourceType) returns a CastableTransform. Neither case touches the cache, so
     * findTransform(String.class, String.class) never reaches it.
     */
    @Override
    public final <S, R> Transform<S, R> findTransform(Class<S> sourceType, Class<R> resultType) {
        if (sourceType.equals(resultType)) {
            return (Transform) new IdentityTransform<S>(sourceType);
        }

        if (ReflectUtil.isSubType(resultType, sourceType)) {
            return new CastableTransform<S, R>(sourceType, resultType);
        }

        // A cache hit may be the NONE sentinel, which is handled below like any other cached
        // value.
        Transform<S, R> transform = (Transform<S, R>) cache.findLocalTransformFor(this, sourceType, resultType);
        if (transform == null) {
            TransformSet transformSet = this.transformSet;
            // Stops at the first set that returns a direct transform, so earlier sets in the chain
            // take priority.
            do {
                transform = (Transform<S, R>) transformSet.findLocalTransformFor(this, sourceType, resultType);
                transformSet = transformSet.getNext();
            } while (transform == null && transformSet != null);

            if (transform == null) {
                transform = _findTransform2(sourceType, resultType);
            }
            if (transform == null) {
                // Caching the sentinel makes a repeated failed lookup as cheap as a successful
                // one.
                transform = NONE;
            }
            cache.put(sourceType, resultType, transform);
        } else {
            log.trace("Returning Cached Transformer: " + transform);
        }

        // This check applies to cached and new results alike; NONE passes because it reports
        // Void.class.
        Class transformSourceType = transform.getSourceType();
        if (transformSourceType == null) {
            throw new NullPointerException("Transform missing source type: " + transform.getClass() + " " + transform);
        }

        if (transform instanceof NoneTransform) {
            return null;
        }

        return transform;
    }

    /**
     * Together these find a class's null value: a static field annotated ValueNull, or failing
     * that, a static no-argument method with that annotation.
     */
    private final static FieldFinder NULL_VALUE_FIELD = new FieldFinder().whereAnnotated(ValueNull.class).whereStatic();
    private final static MethodFinder NULL_VALUE_METHOD = new MethodFinder().whereAnnotated(ValueNull.class).whereStatic().whereNoParameters();

    /**
     * Immutable linked list of visited classes, used to break recursion cycles. add returns a new
     * node pointing at the old one, so sibling branches of a search never see each other's
     * entries. EMPTY has a null item, which contains skips, and the walk ends where last is null.
     */
    static class Stack<T> {
        final Stack<T> last;
        final T item;

        private Stack(Stack last, T item) {
            this.last = last;
            this.item = item;
        }

        public final static Stack EMPTY = new Stack(null, null);

        public static <T> Stack<T> empty() {
            return EMPTY;
        }

        public boolean contains(T item) {
            if (this.item != null && item.equals(this.item)) {
                return true;
            }
            if (last == null) {
                return false;
            }
            return last.contains(item);
        }

        public Stack<T> add(T item) {
            return new Stack<T>(this, item);
        }
    }

    /**
     * Classes whose getPackage is null or is java.lang give null, as does a class already on the
     * stack. A ValueNull class supplies its own value. Otherwise the first transform from destType
     * is taken, the null value of its result type is computed recursively, and that value is
     * converted back with toSource. Example: if A's first transform targets B, and B is ValueNull
     * with a static field EMPTY, the result is toSource(B.EMPTY).
     */
    private Object transformNull(Stack<Class> visited, Class destType) throws TransformException {
        if (destType.getPackage() == null || "java.lang".equals(destType.getPackage().getName())) {
            return null;
        }
        if (visited.contains(destType)) {
            return null;//break the recursive chain for unsupprted null types
        }
        if (destType.isAnnotationPresent(ValueNull.class)) {
            try {
                // The field is tried before the method, so a class with both returns the field's
                // value. With neither, a RuntimeException is thrown. An exception thrown by the
                // method is rethrown as a TransformException wrapping its cause.
                Field field = NULL_VALUE_FIELD.findFirst(destType);
                if (field != null) {
                    return field.get(null);
                }
                Method method = NULL_VALUE_METHOD.findFirst(destType);
                if (method != null) {
                    return method.invoke(null);
                }
                throw new RuntimeException(destType.getSimpleName() + ": NullValue annotation requires with a static field or static method to be annotated");
            } catch (InvocationTargetException e) {
                throw new TransformException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new TransformException(e);
            }
        }
        Transform transform = findFirstTransform(destType);
        if (transform == null) {
            return null;
        }
        Object value = transformNull(visited.add(destType), transform.getResultType());
        return transform.toSource(value);
    }

    /**
     * Cases are tried in a fixed order, and the first that applies returns: null source,
     * Collection to array, array to array, String to a List-compatible type, a transform for the
     * runtime class, and finally any iterable to String. Anything else ends in a
     * TransformException naming both types.
     */
    @Override
    public <S, R> R transformTo(S source, Class<R> destType)
            throws TransformException {
        if (source == null) {
            if (destType.isAnnotationPresent(ValueNull.class)) {
                try {
                    Field field = NULL_VALUE_FIELD.findFirst(destType);
                    if (field != null) {
                        return (R) field.get(null);
                    }
                    Method method = NULL_VALUE_METHOD.findFirst(destType);
                    if (method != null) {
                        return (R) method.invoke(null);
                    }
                    throw new RuntimeException(destType.getSimpleName() + ": NullValue annotation requires with a static field or static method to be annotated");
                } catch (InvocationTargetException e) {
                    throw new TransformException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new TransformException(e);
                }
            }
            // Types without ValueNull go through transformNull, starting with an empty visited
            // stack.
            return (R)transformNull(Stack.EMPTY, destType);
        }

        if (source instanceof Collection && destType.isArray()) {
            Collection coll = (Collection) source;
            // The new array has the destination's component type and the collection's size. Each
            // element goes back through transformTo, so nested collections and arrays convert
            // recursively, and an empty collection gives an empty array.
            Object[] arr = ArrayUtil.newArray(destType.getComponentType(), coll.size());
            int i = 0;
            for (Object item : coll) {
                arr[i] = transformTo(item, destType.getComponentType());
                i++;
            }
            return (R) arr;
        }

        if (source.getClass().isArray() && destType.isArray()) {
            Object[] sourceArr = (Object[]) source;
            Object[] arr = ArrayUtil.newArray(destType.getComponentType(), sourceArr.length);
            int i = 0;
            for (Object item : sourceArr) {
                arr[i] = transformTo(item, destType.getComponentType());
                i++;
            }
            return (R) arr;
        }

        // Matches any destType that List.class is assignable to, such as List, Collection or
        // Object. A String requested as Object is therefore also split on commas into a list.
        if (source instanceof String && destType.isAssignableFrom(List.class)) {
            return (R) StringUtil.splitStripEmpty((String) source, ",");
        }

        // The lookup uses the runtime class of source, not the static type S.
        Transform<S, R> transform = findTransform((Class<S>) source.getClass(), destType);
        if (transform != null) {
            return transform.fromSource(source);
        }

        // Reached only when no transform exists. Each element is converted to String recursively
        // and the results are joined with commas: elements converting to "a" and "b" give "a,b",
        // and an empty iterable gives an empty string.
        if (Iterables.isIterable(source) && destType == String.class) {
            boolean isFirst = true;
            StringBuilder builder = new StringBuilder();
            for (Object obj : Iterables.iterate(source)) {
                R t = transformTo(obj, destType);
                if (!isFirst) {
                    builder.append(",");
                } else {
                    isFirst = false;
                }
                builder.append(t);
            }
            return destType.cast(builder.toString());
        }
        throw new TransformException(String.format("No transform found (%s -> %s)", source.getClass().getSimpleName(), destType.getSimpleName()));
    }

    /**
     * Depth-first search for a transform, or a chain of transforms, whose final result type
     * satisfies endPointCheck. Candidates are tried in findTransforms order, and the stack skips
     * source types already on the current path. Example: with A to B and B to C registered and a
     * check matching C, the result is a CompositeTransform of A to B followed by B to C.
     */
    public <S> Transform<S, ?> findTransform(Class<S> sourceType, Predicate<Class> endPointCheck) {
        return findTransform(Stack.EMPTY, sourceType, endPointCheck);
    }

    private <S> Transform<S, ?> findTransform(Stack<Class> visited, Class<S> sourceType, Predicate<Class> endPointCheck) {
        if (visited.contains(sourceType)) {
            return null;
        }
        List<Transform<S, ?>> transformList = findTransforms(sourceType);
        for (Transform<S, ?> transform : transformList) {
            if (endPointCheck.matches(transform.getResultType())) {
                return transform;
            } else {
                Transform secondary = findTransform(visited.add(sourceType), transform.getResultType(), endPointCheck);
                if (secondary != null) {
                    return new CompositeTransform<S, Object>(transform, secondary);
                }
            }
        }
        return null;
    }

    /**
     * Searches forward first. If that fails, it searches for a chain from resultType back to
     * sourceType and wraps it in InvertTransform, unless that chain is a PartialTransform without
     * a toSource conversion. Example: with only a B to A transform that supports toSource, a
     * request for A to B returns its inversion.
     */
    private <S, R> Transform<S, R> _findTransform2(Class<S> sourceType, Class<R> resultType) {
        resultType = ReflectUtil.normalize(resultType);
        //we search from source -> dest, then in reverse order
        Transform<S, R> transform = _findTransform2(Chain.newInstance(new Transform[0]), sourceType, resultType);
        if (transform != null) {
            return transform;
        }
        Transform<R, S> transformReverse = _findTransform2(Chain.newInstance(new Transform[0]), resultType, sourceType);
        if (transformReverse != null && !missingToSourceConversion(transformReverse)) {
            return new InvertTransform<S, R>(transformReverse);
        }
        return null;
    }

    /**
     * For each set in turn, a direct local transform returns at once. Otherwise that set's
     * transforms from sourceType are screened, dropping any without fromSource or leading back to
     * a type already left, and one already reaching resultType is returned. Recursion from the
     * remaining candidates starts only after every set is scanned, so single-step routes win over
     * longer ones.
     */
    private <S, R> Transform<S, R> _findTransform2(Chain<Transform> path, Class<S> sourceType, Class<R> resultType) {
        sourceType = ReflectUtil.normalize(sourceType);
        if (sourceType.equals(resultType)) {
            return (Transform) new IdentityTransform<S>(sourceType);
        }

        if (ReflectUtil.isSubType(resultType, sourceType)) {
            return new CastableTransform<S, R>(sourceType, resultType);
        }
        List<Transform> sourceToNext = new LinkedList<Transform>();
        TransformSet transformSet = this.transformSet;
        do {
            Transform<S, R> transform = transformSet.findLocalTransformFor(this, sourceType, resultType);
            if (transform != null) {
                return transform;
            }
            final Collection<Transform> foundSet = transformSet.findLocalTransformsFor(this, sourceType);
            for (final Transform foundTransform : CollectionUtil.nullSafe(foundSet)) {
                if (missingFromSourceConversion(foundTransform)) {
                    continue;
                }
                // Cycle guard: with A to B already on the path, a candidate B to A is skipped
                // because its result A is the source of a transform on the path.
                Chain<Transform> transformNode = path.find(new Predicate<Transform>() {
                    @Override
                    public boolean matches(Transform test) {
                        return test.getSourceType().equals(foundTransform.getResultType());
                    }
                });

                if (transformNode != null) {//prevent circular chains
                    continue;
                }

                if (validTransformSourceToResult(foundTransform, resultType)) {  //source -> result
                    return foundTransform;
                }
                sourceToNext.add(foundTransform);
            }
            transformSet = transformSet.getNext();
        } while (transformSet != null);

        for (Transform transform : sourceToNext) {
            //source -> next .... -> result
            Transform<S, R> found = _findTransform2(path.add(transform), transform.getResultType(), resultType);
            if (found != null) {
                return new CompositeTransform<S, R>(transform, found);
            }
        }
        //all paths exhausted
        return null;
    }

    /**
     * Bidirectional search. It first collects the transforms out of sourceType, keyed by result
     * type, then checks the transforms out of resultType against them. Finally it extends the
     * collected transforms one step at a time, in queue order. Keying by result type keeps only
     * the last transform seen for each type.
     */
    private <S, R> Transform<S, R> _findTransform(Class<S> sourceType, Class<R> resultType) {
        sourceType = ReflectUtil.normalize(sourceType);
        resultType = ReflectUtil.normalize(resultType);
        //we search from source -> dest, then in reverse order
        TransformSet transformSet = this.transformSet;
        //Find type -> next
        Map<Class, Transform> sourceTransforms = new HashMap<Class, Transform>();

        do {
            Collection<Transform> transforms = transformSet.findLocalTransformsFor(this, sourceType);
            for (Transform transform : CollectionUtil.nullSafe(transforms)) {
                if (missingFromSourceConversion(transform)) {
                    continue;
                }
                if (validTransformSourceToResult(transform, resultType)) {
                    return transform;  //source -> result
                }
                sourceTransforms.put(transform.getResultType(), transform);
            }
            transformSet = transformSet.getNext();
        } while (transformSet != null);


        //if we get here there is no direct type match

        transformSet = this.transformSet;
        Map<Class, Transform> resultTransforms = new HashMap<Class, Transform>();
        do {
            Collection<Transform> transforms = transformSet.findLocalTransformsFor(this, resultType);
            for (Transform transform : CollectionUtil.nullSafe(transforms)) {
                if (missingToSourceConversion(transform)) {
                    continue;
                }
                if (validTransformResultToSource(transform, sourceType)) {
                    return new InvertTransform<S, R>(transform); //result -> source(inverted)
                }
                Transform sourceTransform = sourceTransforms.get(transform.getSourceType());
                if (sourceTransform != null) {
                    return new CompositeTransform<S, R>(sourceTransform, transform); //type(primary) -> result ->  type<secondary>
                }
                resultTransforms.put(transform.getSourceType(), transform);
            }
            transformSet = transformSet.getNext();
        } while (transformSet != null);


        //if we get here there is no direct match on source type, or result type
        List<Transform> transformList = new LinkedList<Transform>(sourceTransforms.values());

        while (!transformList.isEmpty()) {
            Transform primary = transformList.remove(0);
            Class primaryResult = ReflectUtil.normalize(primary.getResultType());

            transformSet = this.transformSet;
            do {
                Collection<Transform> transforms = transformSet.findLocalTransformsFor(this, primaryResult);
                for (Transform transform : CollectionUtil.nullSafe(transforms)) {
                    if (missingFromSourceConversion(transform)) {
                        continue;
                    }
                    Transform composite = new CompositeTransform<S, R>(primary, transform);
                    if (validTransformSourceToResult(composite, resultType)) {
                        return composite; //type(primary) -> conversion -> result
                    }
                    Transform resultTransform = resultTransforms.get(composite.getResultType());
                    if (resultTransform != null) {
                        return new CompositeTransform<S, R>(composite, resultTransform); //type(primary) -> conversion -> type<secondary> -> result(inverse secondary)
                    }
                    transformList.add(composite);
                }
                transformSet = transformSet.getNext();
            } while (transformSet != null);
        }
        return null;
    }

    /**
     * Only a PartialTransform can lack a direction; every other transform counts as supporting
     * both.
     */
    private static boolean missingFromSourceConversion(Transform transform) {
        if (transform instanceof PartialTransform) {
            return !((PartialTransform) transform).hasFromSourceConvertion();
        }
        return false;
    }

    private static boolean missingToSourceConversion(Transform transform) {
        if (transform instanceof PartialTransform) {
            return !((PartialTransform) transform).hasToSourceConvertion();
        }
        return false;
    }

    /**
     * False for null, or for a PartialTransform without fromSource; otherwise compares the
     * transform's result type with resultType through ReflectUtil.isSameType.
     */
    private static boolean validTransformSourceToResult(Transform transform, Class resultType) {
        if (transform == null) {
            return false;
        }
        if (transform instanceof PartialTransform && !((PartialTransform) transform).hasFromSourceConvertion()) {
            return false;
        }
        return ReflectUtil.isSameType(resultType, transform.getResultType());
    }

    /**
     * The transform's result type is compared with sourceType because this transform runs from the
     * result side and will be inverted, so its result must be the requested source.
     */
    private static boolean validTransformResultToSource(Transform transform, Class sourceType) {
        if (transform == null) {
            return false;
        }
        if (transform instanceof PartialTransform && !((PartialTransform) transform).hasToSourceConvertion()) {
            return false;
        }
        return ReflectUtil.isSameType(sourceType, transform.getResultType());
    }

    /**
     * Sentinel cached for failed lookups. Its Void types pass the source-type check in
     * findTransform, and it maps every value to null.
     */
    private static class NoneTransform implements Transform {

        @Override
        public Class getSourceType() {
            return Void.class;
        }

        @Override
        public Class getResultType() {
            return Void.class;
        }

        @Override
        public Object fromSource(Object instance) throws TransformException {
            return null;
        }

        @Override
        public Object toSource(Object value) throws TransformException {
            return null;
        }

        @Override
        public String toString() {
            return "NA_TRANSFORM";
        }


    }

    /**
     * Single shared instance; findTransform recognises it by class, not by identity.
     */
    private final static Transform NONE = new NoneTransform();


}
