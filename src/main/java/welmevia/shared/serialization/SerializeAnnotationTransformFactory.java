/*
 * Converts annotated Java objects to SModel trees and back. getTransform reads a type's
 * annotations and picks one strategy: a no-data transform, a shared dispatcher for abstract types,
 * a redirect to another class through SerializeWith, or a per-class base that finds its serializer
 * and deserializer by reflection. Each strategy is a TransformBase that is handed the Transformer
 * on every call, and TransformBaseWrapper binds one Transformer to adapt it to AbstractTransform.
 * Abstract dispatchers live in one static concurrent map and are filled by registerType, so an
 * abstract transform can only route to subtypes that were registered before it is used.
 */
package welmevia.shared.serialization;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Pair;
import welmevia.shared.collection.PairList;
import welmevia.shared.functor.BoundFunctor;
import welmevia.shared.functor.ConstructorFunctor;
import welmevia.shared.functor.Functor;
import welmevia.shared.functor.MethodFunctor;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.Property;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.FatalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class SerializeAnnotationTransformFactory {
    /**
     * Keyed by abstract class or interface and filled through CollectionUtil.putIfAbsent from both
     * registerType and getTransform; nothing in this class removes entries.
     */
    private static final ConcurrentMap<Class,SerializeAbstractAnnotationTransformBase> abstractAdaptors = new ConcurrentHashMap<>();


    /**
     * Registers the types in argument order; a type without SerializeCase is skipped by
     * registerType.
     */
    public static void registerTypes(Class ... types) {
        for(Class type:types) registerType(type);
    }

    @SuppressWarnings("unchecked")
    public static void registerType(Class type) {

        // Without a case key and value a class cannot be told apart inside an abstract dispatcher,
        // so it is ignored; because SerializeCase is @Inherited, subclasses of a cased class pass
        // this check too.
        if ( ! type.isAnnotationPresent(SerializeCase.class) ) return;


        // Built from the class's own SerializeCase, so it matches nodes whose value at the case
        // key equals the case value.
        Predicate<SNode> predicate = new SerializeCasePredicate(type);

        boolean isAbstract = ReflectUtil.isAbstract(type);

        TransformBase adaptor;

        // An abstract cased class gets the shared dispatcher from the map, so it can route further
        // to its own subtypes; a concrete class gets a fresh reflective base, whose constructor
        // throws FatalException if the class lacks usable methods.
        if (isAbstract) {

            adaptor = CollectionUtil.putIfAbsent(abstractAdaptors,type,new SerializeAbstractAnnotationTransformBase(type));

        } else {

            adaptor = new SerializeAnnotationTransformBase<>(type);
        }


        // Only interfaces are visited here, and only those that are abstract and carry Serialize
        // or SerializeAbstract. For example, a class cased as kind=circle that implements such an
        // interface Shape is added to Shape's dispatcher, so Shape data with kind=circle
        // deserializes through that class.
        for(Class iface : ReflectUtil.getAllInterfaces(type)) {

            boolean isAbs = ReflectUtil.isAbstract(iface);
            boolean isSerial = iface.isAnnotationPresent(Serialize.class) || iface.isAnnotationPresent(SerializeAbstract.class);


            if ( isAbs && isSerial ) {

                SerializeAbstractAnnotationTransformBase ifaceAdaptor = CollectionUtil.putIfAbsent(abstractAdaptors,iface,new SerializeAbstractAnnotationTransformBase(iface));
                // If this class is already registered with the interface, register keeps the first
                // base and ignores this one.
                ifaceAdaptor.register(predicate,type,adaptor);
            }
        }
    }

    /**
     * Checks the annotations in a fixed order and returns null when none of them applies.
     */
    public Transform getTransform(Transformer transformer,Class type) {
        boolean hasSerializeAbstractAnn = type.isAnnotationPresent(SerializeAbstract.class);
        boolean hasSerializeAnn = type.isAnnotationPresent(Serialize.class);
        Serialize serializeAnn = (Serialize)type.getAnnotation(Serialize.class);
        boolean hasSerializeWithAnn = type.isAnnotationPresent(SerializeWith.class);
        boolean hasSerializeCaseAnn = type.isAnnotationPresent(SerializeCase.class);
        boolean isAbstract = ReflectUtil.isAbstract(type);

        // noData takes priority over every other annotation, so the object's fields are never
        // written.
        if ( hasSerializeAnn && serializeAnn.noData()) {
            return new TransformBaseWrapper<>(transformer,new SerializeNoDataTransform<>(type));
        } else if (hasSerializeAbstractAnn && isAbstract) {
            SerializeAbstractAnnotationTransformBase base = CollectionUtil.putIfAbsent(abstractAdaptors,type,new SerializeAbstractAnnotationTransformBase(type));
            return new TransformBaseWrapper(transformer,base);
        } else if (hasSerializeWithAnn) {


            // The returned wrapper is built for the serializer class's annotations, and its source
            // type is that class, not the annotated one.
            Class serializerType = ((SerializeWith)type.getAnnotation(SerializeWith.class)).value();
            return getTransform(transformer,serializerType);

        } else if ( hasSerializeAnn || hasSerializeCaseAnn ) {


            // A new base is built on every call, so the reflective lookup and its validation run
            // again each time.
            TransformBase base = new SerializeAnnotationTransformBase<>(type);
            return new TransformBaseWrapper<>(transformer,base);

        }
        return null;
    }


    /**
     * Inner class that binds the Transformer given at construction, so callers see a plain
     * AbstractTransform from the source type to SModel.
     */
    public class TransformBaseWrapper<T> extends AbstractTransform<T,SModel> {
        private final Transformer transformer;
        private final TransformBase<T> base;

        public TransformBaseWrapper(Transformer transformer,TransformBase<T> base) {
            super(base.getSourceType(), base.getResultType());
            this.transformer = transformer;
            this.base = base;
        }

        @Override
        public SModel fromSource(T instance) throws TransformException {

            return base.fromSource(transformer,instance);
        }

        @Override
        public T toSource(SModel model) throws TransformException {

            return base.toSource(transformer,model);
        }
    }


    /**
     * Strategy interface for a single source type. The Transformer is passed to each call rather
     * than stored, which lets dispatchers shared through the static map work with any transformer.
     */
    public abstract static class TransformBase<T>  {
        private final Class<T> sourceType;
        protected TransformBase(Class<T> sourceType) {
            this.sourceType = sourceType;
        }
        public final Class<T> getSourceType() {
            return sourceType;
        }
        public final Class getResultType() {
            return SModel.class;
        }

        public abstract SModel fromSource(Transformer transformer,T instance) throws TransformException;

        public abstract T toSource(Transformer transformer,SModel model) throws TransformException;



    }

    /**
     * Writes SModel.NULL whatever the instance holds and reads back a fresh instance through
     * Class.newInstance, ignoring the model; the class needs an accessible no-argument
     * constructor, and reflection failures surface as TransformException.
     */
    public static class SerializeNoDataTransform<T> extends TransformBase<T> {

        public SerializeNoDataTransform(Class<T> type) {
            super(type);
        }

        @Override
        public SModel fromSource(Transformer transformer,T instance) throws TransformException {

            return SModel.NULL;
        }

        @Override
        public T toSource(Transformer transformer,SModel model) throws TransformException {
            try {
                return this.getSourceType().newInstance();

            } catch (IllegalAccessException e) {

                throw new TransformException(e);
            } catch (InstantiationException e) {

                throw new TransformException(e);
            }
        }
    }

    /**
     * Pairs a serialized name with a reflective Property.
     */
    static class NamedProperty {
        final String name;
        final Property property;

        public NamedProperty(String name,Property property) {
            this.name = name;
            this.property = property;
        }
    }


    /**
     * Validates the class's annotated members once at construction, so a misconfigured class fails
     * with FatalException before any data is processed. It needs exactly one deserializer and
     * exactly one serializer, and the serializer's return type must match the deserializer's
     * parameter type. SerializeCase constructors and static methods can add alternative
     * deserializers chosen by node content.
     */
    public static class SerializeAnnotationTransformBase<T> extends TransformBase<T> {

        /**
         * Deserializer finders match constructors or static methods whose parameter is like SNode
         * and that are annotated Serialize or SerializeCase; the Kotlin finder does not require
         * static because it searches the class object's own class.
         */
        private static final ConstructorFinder constructorFinder = new ConstructorFinder().whereParametersLike(SNode.class).whereAnnotated(Serialize.class);
        private static final ConstructorFinder constructorFinderCased = new ConstructorFinder().whereParametersLike(SNode.class).whereAnnotated(SerializeCase.class);
        private static final MethodFinder staticMethodFinder = new MethodFinder().whereParametersLike(SNode.class).whereStatic().whereAnnotated(Serialize.class);
        private static final MethodFinder kotlinClassObjectFinder = new MethodFinder().whereParametersLike(SNode.class).whereAnnotated(Serialize.class);
        private static final MethodFinder staticMethodFinderCased = new MethodFinder().whereParametersLike(SNode.class).whereStatic().whereAnnotated(SerializeCase.class);
        /**
         * Serializer finders match instance methods that take SNodeBuilder and return an SNode
         * type; the cased variant exists only so the constructor can reject it.
         */
        private static final MethodFinder serializeMethodFinder = new MethodFinder().whereParameters(SNodeBuilder.class).whereReturnTypeIsA(SNode.class).whereAnnotated(Serialize.class).whereNotStatic();
        private static final MethodFinder serializeMethodFinderCased = new MethodFinder().whereParameters(SNodeBuilder.class).whereReturnTypeIsA(SNode.class).whereAnnotated(SerializeCase.class).whereNotStatic();
        private static final MethodFinder serializeStaticMethodFinder = new MethodFinder().whereStatic().whereAnnotated(Serialize.class);
        /**
         * Matches constructors where every parameter is annotated with SerializeProp; these
         * classes are handled entirely by SerializePropClassHandler.
         */
        private static final ConstructorFinder constructorWithParamsFinder = new ConstructorFinder().whereHasParameters().whereParametersAllAnnotated(SerializeProp.class);

        /**
         * When true, the serializer is static and gets the instance as its second argument;
         * otherwise the instance is the receiver.
         */
        private final boolean serializeIsStatic;
        /**
         * When true, a null model deserializes to null without calling any deserializer.
         */
        private final boolean nullable;
        private final Functor serializeFunctor;
        private final Functor deserializeFunctor;
        /**
         * Tried in insertion order before the default deserializer; the first matching predicate
         * decides.
         */
        private final PairList<Predicate<SNode>,Functor> casedDerializers = new PairList<>();
        /**
         * Node type taken from the deserializer's first parameter, used to wrap incoming models.
         */
        private final Class snodeType;
        /**
         * When set, its key and value are written into every node this base serializes.
         */
        private final SerializeCase serializeCaseOnClass;

        @SuppressWarnings("unchecked")
        public SerializeAnnotationTransformBase(Class<T> type) {
            super(type);

            serializeCaseOnClass = type.getAnnotation(SerializeCase.class);

            Serialize serializeAnn = type.getAnnotation(Serialize.class);

            // Defaults to false without a Serialize annotation; the SerializeProp path below
            // replaces this value.
            boolean nullableProp = serializeAnn == null ? false : serializeAnn.nullable();



            List<Constructor> constructorPropList = constructorWithParamsFinder.findAll(type);
            List<Constructor> constructorList = constructorFinder.findAll(type);
            // The local-first search may include inherited static methods; these are filtered out
            // below when they clash with the class's own choice.
            List<Method> staticList = staticMethodFinder.findAllLocalFirst(type);
            // Methods on the Kotlin class object are searched on that object's runtime class.
            Object kotlinClassObject = ReflectUtil.getKotlinClassObject(type);
            List<Method> kotlinClassObjectList;
            if ( kotlinClassObject == null ) {
                kotlinClassObjectList = Collections.emptyList();
            } else {
                kotlinClassObjectList = kotlinClassObjectFinder.findAll(kotlinClassObject.getClass());
            }


            // Each kind of deserializer may occur at most once; these three limits are absolute.
            if ( constructorList.size() > 1 ) throw new FatalException(String.format("%s class has too many constructors annotated with @%s",type.getSimpleName(),Serialize.class.getSimpleName()));
            if ( staticList.size() > 1 ) throw new FatalException(String.format("%s class has too many static deserialization methods annotated with @%s",type.getSimpleName(),Serialize.class.getSimpleName()));
            if ( kotlinClassObjectList.size() > 1 ) throw new FatalException(String.format("%s class has too many class object deserialization methods annotated with @%s",type.getSimpleName(),Serialize.class.getSimpleName()));
            // Several SerializeProp constructors are allowed, and the one with the most parameters
            // wins, e.g. (a) and (a,b) resolve to (a,b).
            if ( constructorPropList.size() > 1 ) {
                Constructor con = constructorPropList.stream()
                    .max((c1,c2) -> c1.getParameterCount() - c2.getParameterCount())
                    .get();

                if ( con == null ) throw new FatalException(String.format("%s class has too many constructors with parameters annotated with @%s",type.getSimpleName(),SerializeProp.class.getSimpleName()));

                constructorPropList = Collections.singletonList(con);
            }

            // When more than one kind is present, inherited static methods are dropped. For
            // example, a subclass with a Serialize constructor whose parent has a Serialize static
            // method ends with just the constructor, and the count falls from 2 to 1.
            if ( constructorList.size() + staticList.size() + kotlinClassObjectList.size() + constructorPropList.size() > 1 ) {
                staticList = staticList.stream()
                    .filter(method -> method.getDeclaringClass().equals(type))
                    .collect(Collectors.toList());

                if ( constructorList.size() + staticList.size() + kotlinClassObjectList.size() + constructorPropList.size() > 1 ) {
                    throw new FatalException(String.format("%s class cannot have both static method and constructor annotated with @%s",type.getSimpleName(),Serialize.class.getSimpleName()));
                }
            }


            // Together with the check above, this leaves exactly one deserializer candidate across
            // all lists.
            if ( constructorList.size() + staticList.size() + kotlinClassObjectList.size() + constructorPropList.size() == 0 ) throw new FatalException(String.format("%s class requires either a static method or a constructor for annotated with @%s for deserialization",type.getSimpleName(),Serialize.class.getSimpleName()));


            // SerializeCase only selects deserializers, so an instance serialization method
            // carrying it is a configuration error.
            if ( serializeMethodFinderCased.findFirst(type) != null ) {

                throw new FatalException(String.format("%s class serialization method annotated with @%s",type.getSimpleName(),SerializeCase.class.getSimpleName()));
            }


            //deserialize methods
            if ( ! constructorPropList.isEmpty() ) {

                SerializePropClassHandler handler = SerializePropClassHandler.fromClass(type);
                deserializeFunctor = handler.getDeserializer();
                // For SerializeProp classes, nullability is the inverse of the handler's
                // deserialize-on-null setting, replacing any Serialize.nullable value.
                nullableProp = ! handler.getDeserializeOnNull();


            } else if ( ! staticList.isEmpty() ) {

                deserializeFunctor = new MethodFunctor(staticList.get(0));

            } else if ( ! constructorList.isEmpty() ) {

                deserializeFunctor = new ConstructorFunctor(constructorList.get(0));

            } else if ( ! kotlinClassObjectList.isEmpty() && kotlinClassObject != null ) {
                // The method is wrapped together with the Kotlin class object instance it belongs
                // to.
                deserializeFunctor = new BoundFunctor(new MethodFunctor(kotlinClassObjectList.get(0)),kotlinClassObject);
            } else {
                throw new FatalException("Did not expect to be here, no deserialize methods");
            }



            // Serializers are either instance methods (SNodeBuilder) returning SNode, or static
            // methods taking the builder and an instance of this type.
            List<Method> serializeMethodList = serializeMethodFinder.findAllLocalFirst(type);
            List<Method> serializeStaticMethodList = serializeStaticMethodFinder.whereParametersLike(SNodeBuilder.class,type).findAll(type);



            if ( serializeMethodList.size() > 1 ) {

                throw new FatalException(String.format("%s class has too many instance methods annotated with @%s",type.getSimpleName(),Serialize.class.getSimpleName()));
            }
            if ( serializeStaticMethodList.size() > 1 ) {

                throw new FatalException(String.format("%s class has too many static serialization methods annotated with @%s",type.getSimpleName(),Serialize.class.getSimpleName()));
            }
            // A SerializeProp class needs no method, because its handler supplies the serializer.
            if ( serializeMethodList.size() == 0 && serializeStaticMethodList.size() == 0 && constructorPropList.size() == 0 ) throw new FatalException(String.format("%s class has no instance or static '(SNodeBuilder,Type)' methods annotated with @%s for serialization",type.getSimpleName(),Serialize.class.getSimpleName()));

            // The same rule as for deserializers applies: on a clash, only methods declared on
            // this class remain, and a clash that is still there is fatal.
            if ( serializeMethodList.size() + serializeStaticMethodList.size() + constructorPropList.size() > 1 ) {
                serializeMethodList = serializeMethodList.stream()
                    .filter(method -> method.getDeclaringClass().equals(type))
                    .collect(Collectors.toList());

                serializeStaticMethodList = serializeStaticMethodList.stream()
                    .filter(method -> method.getDeclaringClass().equals(type))
                    .collect(Collectors.toList());

                if ( serializeMethodList.size() + serializeStaticMethodList.size() + constructorPropList.size() > 1 ) {
                    throw new FatalException(String.format("%s class has too many instance or static '(SNodeBuilder,Type)' methods annotated with @%s for serialization",type.getSimpleName(),Serialize.class.getSimpleName()));
                }
            }

            // A SerializeProp handler serializes through the instance, like an instance method.
            if ( ! constructorPropList.isEmpty() ) {
                SerializePropClassHandler handler = SerializePropClassHandler.fromClass(type);
                serializeFunctor = handler.getSerializer();
                serializeIsStatic = false;

            } else if ( ! serializeMethodList.isEmpty() ) {
                serializeFunctor = new MethodFunctor(serializeMethodList.get(0));
                serializeIsStatic = false;

            } else if ( ! serializeStaticMethodList.isEmpty() ) {
                serializeFunctor = new MethodFunctor(serializeStaticMethodList.get(0));
                serializeIsStatic = true;

            } else {
                throw new FatalException("Did not expect to be here, no serialize methods");
            }

            // Assigned here because the SerializeProp branch may have changed the value.
            this.nullable = nullableProp;




            // The serializer's node type must be exactly the type the deserializer accepts, so
            // data written by one can be wrapped and read by the other.
            Class returnType = serializeFunctor.getReturnType();
            Class parameterType = deserializeFunctor.getArgTypes()[0];

            if ( ! returnType.equals(parameterType) ) {
                throw new FatalException(String.format("%s deserialization method return type (%s) does not match serialization method input parameter (%s)",
                    type.getSimpleName(),
                    returnType.getSimpleName(),
                    parameterType.getSimpleName()));
            }


            //cased deserialize methods

            for(Constructor constructor : constructorFinderCased.findAll(type)) {

                Predicate<SNode> predicate = new SerializeCasePredicate(constructor);
                Functor functor = new ConstructorFunctor<>(constructor);

                casedDerializers.add(predicate,functor);
            }

            for(Method method : staticMethodFinderCased.findAll(type)) {

                Predicate<SNode> predicate = new SerializeCasePredicate(method);
                Functor functor = new MethodFunctor(method);

                casedDerializers.add(predicate,functor);
            }

            // Set from the deserializer's parameter type, so cased deserializers receive a node of
            // that same type.
            this.snodeType = parameterType;

        }

        @Override
        public SModel fromSource(Transformer transformer,T instance) throws TransformException {

            // Each call gets a fresh builder bound to the caller's transformer.
            SNodeBuilder builder = new SNodeBuilder(transformer);
            SNode data;
            if ( ! serializeIsStatic ) {
                data = (SNode)serializeFunctor.invoke(instance,builder);
            } else {
                // The static serializer is called with a null receiver and (builder, instance).
                data = (SNode)serializeFunctor.invoke(null,builder,instance);
            }

            // Stamps the class's case, e.g. kind=circle, into the node so an abstract dispatcher's
            // predicate can route this data back to this class.
            if (serializeCaseOnClass != null ) {
                data.put(serializeCaseOnClass.key(),serializeCaseOnClass.value());
            }
            return data.getModel();
        }

        @Override
        public T toSource(Transformer transformer,SModel model) {

            // A null model that is not nullable still goes on to wrapping and deserialization.
            if ( nullable && SModel.isNull(model) ) return null;

            SNode node = SNodeBuilder.wrapModel(transformer,model,snodeType);

            // The first matching cased deserializer short-circuits the default one.
            for(Pair<Predicate<SNode>,Functor> pair : casedDerializers) {

                if ( pair.getFirst().matches(node) ) {
                    Object instance = pair.getSecond().invoke(node);
                    return (T)instance;
                }
            }

            Object instance = deserializeFunctor.invoke(node);
            return (T)instance;
        }
    }




    /**
     * Dispatcher for an abstract type: serialization looks up the adaptor by the instance's exact
     * runtime class, and deserialization tries the registered case predicates in order. Both
     * collections are guarded by this object's monitor.
     */
    public static class SerializeAbstractAnnotationTransformBase<T> extends TransformBase<T> {

        /**
         * Predicate list in registration order for deserialization, with one entry per registered
         * class.
         */
        private final PairList<Predicate<SNode>,TransformBase<? extends T>> adaptorSet = new PairList<>();
        /**
         * Exact runtime class to adaptor, used for serialization.
         */
        private final Map<Class,TransformBase<? extends T>> typeToAdaptorMap = new HashMap<>();


        public SerializeAbstractAnnotationTransformBase(Class<T> sourceType) {
            super(sourceType);

        }

        public synchronized<S extends T> void register(Predicate<SNode> predicate,Class<S> type,TransformBase<S> transform) {

            // The registered type must be a subtype of this dispatcher's source type, which
            // AssertUtil.assertTypeIs checks.
            AssertUtil.assertTypeIs(this.getSourceType(),type);

            boolean isNew = CollectionUtil.putWasAbsent(typeToAdaptorMap,type,transform);

            // The predicate is added only on first registration of a class, so both collections
            // stay in step and the first adaptor for a class wins.
            if ( isNew ) adaptorSet.add(predicate,transform);

        }


        @Override
        @SuppressWarnings("unchecked")
        public SModel fromSource(Transformer transformer,T instance) throws TransformException {
            // A null instance serializes to SModel.NULL without any lookup.
            if ( instance == null ) return SModel.NULL;


            TransformBase transform;
            synchronized (this) {
                // The lookup is by exact class, so an unregistered subclass of a registered class
                // is not found and fails below. The lock is held only for the lookup, and the
                // nested transform runs outside it.
                transform = typeToAdaptorMap.get(instance.getClass());
            }
            if ( transform == null ) throw new IllegalStateException(String.format("Type %s has no subtype adaptor for %s",this.getSourceType().getSimpleName(),instance.getClass()));


            return transform.fromSource(transformer,instance);
        }



        @Override
        @SuppressWarnings("unchecked")
        public T toSource(Transformer transformer,SModel model) throws TransformException {

            // Wrapped without a node type; the chosen adaptor wraps the model again with its own
            // type.
            SNode node = SNodeBuilder.wrapModel(transformer,model);

            TransformBase adaptor = null;
            synchronized (this) {
                // The first registered predicate that matches wins, so overlapping cases resolve
                // to the earliest registration.
                for(Pair<Predicate<SNode>,TransformBase<? extends T>> pair : adaptorSet) {

                    if ( pair.getFirst().matches(node) ) {
                        adaptor = pair.getSecond();
                        break;
                    }
                }
            }

            if ( adaptor != null ) {
                return (T)adaptor.toSource(transformer,node.getModel());
            }

            // Data whose case matches no registered subtype fails with the node in the message.
            throw new TransformException("Cannot find SerializeAdaptor for data:" + node);
        }


    }


}
