/*
 * Builds transforms by reflecting on TransformFlag annotations. findLocalTransformFor tries four
 * passes in order and returns the first match: annotated no-argument methods on the source type,
 * then annotated fields, then transforms derived from the source class, then inverted transforms
 * derived from the result class. findTransformsForType derives those transforms from a class's
 * annotated constructors, static methods, instance methods and field accessors. It pairs them by
 * type and adds composites through each class listed in a flag, using the supplied Transformer for
 * the second step. The next set is used only by getNext and toString.
 */
package welmevia.shared.transform;

import welmevia.shared.collection.LazyMap;
import welmevia.shared.functor.ConstructorFunctor;
import welmevia.shared.functor.FieldFunctor;
import welmevia.shared.functor.Functor;
import welmevia.shared.functor.MethodFunctor;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.reflect.FieldFinder;
import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transform providers which reads annotation to generate transform.
 */
public class AnnotationTransformerTransformSet implements TransformSet {

    /**
     * Member vars
     */
    private final TransformSet next;

    /**
     * Constructor.
     */
    public AnnotationTransformerTransformSet() {
        // With no next set, getNext returns null and toString prints only this set's name.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param next the next transform set in the chain, may be null
     */
    public AnnotationTransformerTransformSet(TransformSet next) {
        this.next = next;
    }

    @Override
    public String toString() {
        String str = "TransformerAnnotated";

        // The chain is listed recursively through next's own toString, e.g.
        // "TransformerAnnotated,BaseTransformSet".
        if (next != null) {
            str += "," + next;
        }

        return str;
    }

    @Override
    public TransformSet getNext() {
        return next;
    }

    /**
     * Returns a collection of applicable transform for the source type.
     *
     * @param sourceType object class
     * @return list of matching transforms
     */
    @Override
    public List<Transform> findLocalTransformsFor(Transformer transformer, Class sourceType) {
        // The result is an empty list unless sourceType itself carries TransformFlag; the list
        // order is the one findTransformsForType builds.
        return findTransformsForType(transformer, sourceType);
    }

    @Override
    public Transform findLocalTransformFor(Transformer transformer, Class sourceType, Class resultType) {
        // The first two passes do not require the class itself to be annotated. An annotated
        // member matches only when its flag lists resultType exactly, by equals rather than by
        // subtype.
        for (Method method : fromSourceFinder.findAll(sourceType)) {
            TransformFlag flag = method.getAnnotation(TransformFlag.class);
            if (flag != null) {
                for (Class type : flag.value()) {
                    if (type.equals(resultType)) {
                        Functor functor = new MethodFunctor(method);
                        Converter converter = new FunctorConverter(functor);
                        // Only the forward converter is passed here, for a method that reads a
                        // value from a source instance.
                        Transform transform = new ConverterTransform(sourceType, resultType, converter);
                        return transform;
                    }
                }
            }
        }

        // Same matching for annotated instance fields, wrapped directly in a FieldFunctor instead
        // of going through an accessor method.
        for (Field field : fromSourceFieldFinder.findAll(sourceType)) {
            TransformFlag flag = field.getAnnotation(TransformFlag.class);

            if (flag != null) {
                for (Class type : flag.value()) {
                    if (type.equals(resultType)) {
                        Functor functor = new FieldFunctor(field);
                        Converter converter = new FunctorConverter(functor);
                        Transform transform = new ConverterTransform(sourceType, resultType, converter);

                        return transform;
                    }
                }
            }
        }

        // This pass takes the first transform that ReflectUtil.isSubType accepts against
        // resultType. Partial transforms without a from-source conversion are skipped, so a
        // constructor-only transform cannot be chosen here.
        List<Transform> transforms = findTransformsForType(transformer, sourceType);
        for (Transform transform : transforms) {
            if (ReflectUtil.isSubType(resultType, transform.getResultType())) {
                if (transform instanceof PartialTransform && !((PartialTransform) transform).hasFromSourceConvertion()) {
                    continue;
                }
                return transform;
            }
        }

        // Last pass: transforms built from the result class's own annotations whose result type
        // fits sourceType are returned inverted. Those lacking a to-source conversion are skipped.
        transforms = findTransformsForType(transformer, resultType);
        for (Transform transform : transforms) {
            if (ReflectUtil.isSubType(transform.getResultType(), sourceType)) {
                if (transform instanceof PartialTransform && !((PartialTransform) transform).hasToSourceConvertion()) {
                    continue;
                }
                return new InvertTransform(transform);
            }
        }

        // None of the four passes matched; callers receive null, not an exception.
        return null;
    }

    /**
     * One-argument annotated constructors; each builds a source instance from a value of its
     * parameter type.
     */
    private static final ConstructorFinder constructorFinder = new ConstructorFinder().whereParameterCount(1).whereAnnotated(TransformFlag.class);
    /**
     * One-argument annotated static methods, used like the constructors as converters into the
     * source type.
     */
    private static final MethodFinder staticMethodFinder = new MethodFinder().whereParameterCount(1).whereAnnotated(TransformFlag.class).whereStatic();
    /**
     * Annotated instance methods with no parameters and a non-void return; each yields a value of
     * its return type from a source instance.
     */
    private static final MethodFinder fromSourceFinder = new MethodFinder().whereParameterCount(0).not().whereReturnVoid().whereAnnotated(TransformFlag.class).whereNotStatic();
    /**
     * Annotated instance fields. findTransformsForType reads them through a get, is or has
     * accessor, while findLocalTransformFor wraps the field itself.
     */
    private static final FieldFinder fromSourceFieldFinder = new FieldFinder().whereAnnotated(TransformFlag.class).whereNotStatic();

    /**
     * Finds and returns a list of transforms which can be created using java
     * reflection and annotations.
     *
     * @param transformer used to find the composite transforms
     * @param sourceType the object to be transformed
     * @return list of constructed transforms that could be used to transform
     * sourceType
     */
    private static List<Transform> findTransformsForType(Transformer transformer, Class sourceType) {
        // A class without TransformFlag yields nothing here, even when its members are annotated.
        if (!sourceType.isAnnotationPresent(TransformFlag.class)) {
            return Collections.emptyList();
        } else {
            List<Transform> transforms = new LinkedList<>();

            // fromSourceToMap keys are the types produced from a source instance. toSourceFromMap
            // keys are the types a source instance can be built from. A later member with the same
            // key replaces the earlier converter.
            Map<Class, Converter> fromSourceToMap = new HashMap<>();
            Map<Class, Converter> toSourceFromMap = new HashMap<>();
            // Collects, per type, the classes named in the flags of every member touching that
            // type. getLazy supplies an empty set, so the loops below add without null checks.
            Map<Class, Set<Class>> classToPreffered = new LazyMap<Class, Set<Class>>(10) {
                @Override
                public Set<Class> getLazy(Class key) {
                    return new HashSet<>();
                }
            };

            for (Constructor constructor : constructorFinder.findAll(sourceType)) {
                Class[] preferredClasses = ((TransformFlag) constructor.getAnnotation(TransformFlag.class)).value();
                Functor functor = new ConstructorFunctor(constructor);
                Converter converter = new FunctorConverter(functor);

                // Keyed by the single parameter type; e.g. an annotated constructor
                // Amount(BigDecimal) registers a BigDecimal-to-source converter.
                toSourceFromMap.put(functor.getArgTypes()[0], converter);
                classToPreffered.get(functor.getArgTypes()[0]).addAll(Arrays.asList(preferredClasses));
            }

            // Static methods run after constructors, so for a shared parameter type the static
            // method's converter replaces the constructor's; the preferred classes of both are
            // merged.
            for (Method method : staticMethodFinder.findAll(sourceType)) {
                Class[] preferredClasses = method.getAnnotation(TransformFlag.class).value();
                Functor functor = new MethodFunctor(method);
                Converter converter = new FunctorConverter(functor);

                toSourceFromMap.put(functor.getArgTypes()[0], converter);
                classToPreffered.get(functor.getArgTypes()[0]).addAll(Arrays.asList(preferredClasses));
            }

            for (Method method : fromSourceFinder.findAll(sourceType)) {
                Class[] preferredClasses = method.getAnnotation(TransformFlag.class).value();
                Functor functor = new MethodFunctor(method);
                Converter converter = new FunctorConverter(functor);

                // Keyed by the return type; e.g. an annotated BigDecimal value() makes BigDecimal
                // a reachable result.
                fromSourceToMap.put(functor.getReturnType(), converter);
                classToPreffered.get(functor.getReturnType()).addAll(Arrays.asList(preferredClasses));
            }

            for (Field field : fromSourceFieldFinder.findAll(sourceType)) {
                Class[] preferredClasses = field.getAnnotation(TransformFlag.class).value();
                // The field name is capitalised to form accessor names; e.g. field amount tries
                // getAmount, then isAmount, then hasAmount, and break keeps only the first that
                // exists. Class.getMethod finds public methods only, and a field with none of the
                // three contributes nothing.
                String name = StringUtil.capitalize(field.getName());

                for (String prefix : Arrays.asList("get", "is", "has")) {
                    try {
                        Method method = sourceType.getMethod(prefix + name);
                        Functor functor = new MethodFunctor(method);
                        Converter converter = new FunctorConverter(functor);

                        fromSourceToMap.put(functor.getReturnType(), converter);
                        classToPreffered.get(functor.getReturnType()).addAll(Arrays.asList(preferredClasses));
                        break;
                    } catch (NoSuchMethodException ex) {
                        /**
                         * Try next one
                         */
                    }
                }
            }

            // Each forward converter is paired with the reverse converter for the same type, if
            // any, into one two-way transform. remove takes that reverse converter out, so the
            // next loop sees only types that can be turned into the source and not produced from
            // it. E.g. value() returning BigDecimal plus a constructor Amount(BigDecimal) give one
            // BigDecimal transform.
            for (Map.Entry<Class, Converter> entry : fromSourceToMap.entrySet()) {
                Class resultType = entry.getKey();
                Converter fromSource = entry.getValue();
                Converter toSource = toSourceFromMap.remove(resultType);
                Transform transform = new ConverterTransform(sourceType, resultType, fromSource, toSource);

                transforms.add(transform);

                // For each preferred class, the transformer is asked for a transform from this
                // result type onward. A found one is appended as a composite after the direct
                // transform, so the direct transform is met first.
                for (Class prefferedClass : classToPreffered.get(resultType)) {
                    Transform secondTransform = transformer.findTransform(transform.getResultType(), prefferedClass);

                    if (secondTransform != null) {
                        Transform composite = new CompositeTransform(transform, secondTransform);
                        transforms.add(composite);
                    }
                }
            }

            // Remaining types have only a reverse converter, so the forward converter is null.
            // Here the composites are added before the plain transform, the opposite order from
            // the loop above.
            for (Map.Entry<Class, Converter> entry : toSourceFromMap.entrySet()) {
                Class resultType = entry.getKey();
                Converter toSource = entry.getValue();
                Transform transform = new ConverterTransform(sourceType, resultType, null, toSource);

                for (Class prefferedClass : classToPreffered.get(resultType)) {
                    Transform secondTransform = transformer.findTransform(transform.getResultType(), prefferedClass);

                    if (secondTransform != null) {
                        Transform composite = new CompositeTransform(transform, secondTransform);
                        transforms.add(composite);
                    }
                }

                transforms.add(transform);
            }

            // This order decides which transform the third and fourth passes of
            // findLocalTransformFor return first.
            return transforms;
        }
    }
}
