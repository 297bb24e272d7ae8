/*
 * Supplies the transforms that convert Java values to and from SModel trees, and to SNode
 * wrappers, for a Transformer. Lookup enters through findLocalTransformFor or
 * findLocalTransformsFor, which pick one nested converter class by testing the source type in a
 * fixed order: arrays, serialization annotations, boxed primitives and a few library types, then
 * throwables, void and the node interfaces. Each nested class maps one Java type both ways.
 * fromSource builds the model, and most return SModel.NULL for null input. toSource reads the
 * model back; most return null for a null model and throw TransformException when the model kind
 * does not fit. An optional inner set is exposed through getNext for chaining.
 */
package welmevia.shared.serialization;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.DataNode;
import welmevia.shared.collection.SDataNode;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelBoolean;
import welmevia.shared.node.SModelDate;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelMap;
import welmevia.shared.node.SModelNumber;
import welmevia.shared.node.SModelString;
import welmevia.shared.node.SModels;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.node.SObject;
import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.CompositeTransform;
import welmevia.shared.transform.InvertTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformSet;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.AnyNumber;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

public class SModelTransformSet implements TransformSet {

    protected static final Logger log = Logger.getLogger(SModelTransformSet.class);

    /**
     * Builds the transforms for classes carrying Serialize, SerializeCase, SerializeAbstract or
     * SerializeWith. This set holds one instance and uses it only in the annotation branch of the
     * lookup.
     */
    private final SerializeAnnotationTransformFactory annotationFactory = new SerializeAnnotationTransformFactory();

    /**
     * Next set in the chain; it may be null. getNext reports it and toString appends it, but the
     * lookups in this class never consult it.
     */
    private final TransformSet innerSet;

    /**
     * With no inner set, getNext returns null and toString yields just "SModel".
     */
    public SModelTransformSet() {
        this(null);
    }

    public SModelTransformSet(TransformSet innerSet) {
        this.innerSet = innerSet;
    }

    /**
     * With an inner set whose toString is "X", the result is "SModel,X".
     */
    @Override
    public String toString() {
        String str = "SModel";
        if (innerSet != null) {
            str += "," + innerSet;
        }
        return str;
    }

    @Override
    public TransformSet getNext() {
        return innerSet;
    }

    /**
     * Any SModel subtype gets SNodeToSModel inverted, so the transform goes from a model to an
     * SNode wrapper rather than to another model. Every other type gets at most one transform,
     * found as for an SModel.class target. When no branch matches, CollectionUtil.singleton
     * receives null.
     */
    @Override
    public Collection<Transform> findLocalTransformsFor(Transformer transformer, Class sourceType) {
        if (SModel.class.isAssignableFrom(sourceType)) {
            // InvertTransform swaps the direction: its forward step is SNodeToSModel.toSource,
            // which wraps the model.
            Transform transform = new InvertTransform(new SNodeToSModel(transformer, SNode.class, SModel.class));
            return Collections.singleton(transform);
        }
        Transform transform = _findLocalTransformFor(transformer, sourceType, SModel.class);
        return CollectionUtil.singleton(transform);
    }

    /**
     * The order of the branches decides which transform a type gets. Arrays come first, then the
     * four annotations, then exact-class matches on String, Character, Boolean, Date and the
     * number wrappers, and last the subtype checks for Throwable, SNode, SObject and DataNode. An
     * annotated Throwable subclass therefore goes to the annotation factory, and a class that is
     * both SNode and SObject gets SNodeToSModel. Primitive classes other than void match nothing,
     * because only boxed classes are compared, so they yield null.
     */
    private Transform _findLocalTransformFor(Transformer transformer, Class sourceType, Class modelType) {
        if (sourceType.isArray()) {
            Class compenentType = sourceType.getComponentType();
            // An Object[] yields null here, so such arrays get no transform from this set.
            if (Object.class.equals(compenentType)) {
                return null;
            }
            // The element transform comes from the whole transformer, not from this set alone, so
            // other sets in the chain may supply it. A missing element transform makes the entire
            // array type unsupported.
            Transform compTrans = transformer.findTransform(compenentType, SModel.class);
            if (compTrans == null) {
                return null;
            }
            return new ArrayToSModel(sourceType, compTrans);
        }
        else if (sourceType.isAnnotationPresent(Serialize.class)
                || sourceType.isAnnotationPresent(SerializeCase.class)
                || sourceType.isAnnotationPresent(SerializeAbstract.class)
                || sourceType.isAnnotationPresent(SerializeWith.class)) {
            // Serialize and SerializeAbstract are @Inherited, so subclasses of classes annotated
            // with them also reach this branch through isAnnotationPresent.
            return annotationFactory.getTransform(transformer, sourceType);
        }
        else if (String.class.equals(sourceType)) {
            return new StringToSModel(modelType);
        }
        else if (Character.class.equals(sourceType)) {
            return new CharacterToSModel(modelType);
        }
        else if (Boolean.class.equals(sourceType)) {
            return new BooleanToSModel(modelType);
        }
        else if (Date.class.equals(sourceType)) {
            return new DateToSModel(modelType);
        }
        else if (Byte.class.equals(sourceType)) {
            return new ByteToSModel(modelType);
        }
        else if (Short.class.equals(sourceType)) {
            return new ShortToSModel(modelType);
        }
        else if (Integer.class.equals(sourceType)) {
            return new IntegerToSModel(modelType);
        }
        else if (Long.class.equals(sourceType)) {
            return new LongToSModel(modelType);
        }
        else if (Float.class.equals(sourceType)) {
            return new FloatToSModel(modelType);
        }
        else if (Double.class.equals(sourceType)) {
            return new DoubleToSModel(modelType);
        }
        else if (BigInteger.class.equals(sourceType)) {
            return new BigIntegerToSModel(modelType);
        }
        else if (Throwable.class.isAssignableFrom(sourceType)) {
            // Throwable is matched by subtype, and the concrete class is kept as the source type
            // so that toSource can check rebuilt classes against it.
            return new ThrowableToSModel(transformer, sourceType, modelType);
        }
        else if (Void.class.equals(sourceType) || void.class.equals(sourceType)) {
            // Both the Void wrapper and the void primitive class map here, which covers methods
            // with no return value.
            return new VoidToSModel(modelType);
        }
        else if (SNode.class.isAssignableFrom(sourceType)) {
            return new SNodeToSModel(transformer, sourceType, modelType);
        }
        else if (SObject.class.isAssignableFrom(sourceType)) {
            return new SObjectToSModel(transformer, sourceType, modelType);
        }
        else if (DataNode.class.isAssignableFrom(sourceType)) {
            return new DataNodeToSModel(transformer, sourceType, modelType);
        }
        else {
            return null;
        }
    }

    /**
     * For an SNode result, the source is first converted to a model and then wrapped as a node.
     * The composite runs the found transform, then the inverted SNodeToSModel. That second
     * transform's model type is set to the first one's result type, so the two halves meet on the
     * same class. For example, Integer to SNode goes through IntegerToSModel to an SModel and then
     * to an SNode. For an SModel result, the requested class is passed on as the declared result
     * type. Any other result type gets null.
     */
    @Override
    public Transform findLocalTransformFor(Transformer transformer, Class sourceType, Class resultType) {
        if (SNode.class.isAssignableFrom(resultType)) {
            Transform transform = _findLocalTransformFor(transformer, sourceType, SModel.class);
            if (transform == null) {
                return null;
            }
            return new CompositeTransform(transform,
                    new InvertTransform(new SNodeToSModel(transformer, resultType, transform.getResultType())));
        }
        else if (SModel.class.isAssignableFrom(resultType)) {
            return _findLocalTransformFor(transformer, sourceType, resultType);
        }
        return null;
    }

    /**
     * Converts arrays of any component type, primitives included, through java.lang.reflect.Array.
     * Each element goes through the component transform, and the result is always an SModelList.
     */
    public static class ArrayToSModel extends AbstractTransform<Object, SModel> {

        /**
         * The transform for the component type, applied to every element in both directions.
         */
        private Transform<Object, SModel> compTransform;

        public ArrayToSModel(Class arrayType, Transform<Object, SModel> compTransform) {
            super(arrayType, SModelList.class);
            this.compTransform = compTransform;
        }

        @Override
        public SModelList fromSource(Object instance) throws TransformException {
            SModelList list = new SModelList();
            for (Object item : ArrayUtil.iterate(instance)) {
                SModel listItem = compTransform.fromSource(item);
                list.add(listItem);
            }
            return list;
        }

        @Override
        public Object toSource(SModel model) throws TransformException {
            // A null model gives a null array. Any model that is not a list fails at the cast
            // below with ClassCastException, not with TransformException.
            if (SModel.isNull(model)) {
                return null;
            }
            SModelList list = (SModelList) model;
            // The component type comes from the declared array class, so for int[] this builds an
            // int[] and Array.set unboxes each element. In that case a null element makes
            // Array.set throw IllegalArgumentException.
            Object arr = Array.newInstance(getSourceType().getComponentType(), list.size());
            // The index starts at -1 and is incremented before use, so the first item lands at 0.
            int i = -1;
            for (SModel listItem : list) {
                i++;
                Object arrItem = compTransform.toSource(listItem);
                Array.set(arr, i, arrItem);
            }
            return arr;
        }

    }

    public static class StringToSModel extends AbstractTransform<String, SModel> {

        public StringToSModel(Class modelType) {
            super(String.class, modelType);
        }

        @Override
        public SModel fromSource(String instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelString(instance);
        }

        @Override
        public String toSource(SModel value) throws TransformException {
            if (SModel.isNull(value)) {
                return null;
            }
            if (value.isValue()) {
                return value.getStringValue();
            }
            throw new TransformException("Cannot transform to String from "
                    + value.getClass().getSimpleName() + ":" + value);
        }
    }

    public static class CharacterToSModel extends AbstractTransform<Character, SModel> {

        public CharacterToSModel(Class modelType) {
            super(Character.class, modelType);
        }

        @Override
        public SModel fromSource(Character instance) {
            return instance == null ? SModel.NULL : new SModelString(String.valueOf(instance));
        }

        @Override
        public Character toSource(SModel model) throws TransformException {
            if (SModel.isNull(model)) {
                return null;
            }
            if (model instanceof SModelString) {
                String str = ((SModelString) model).getStringValue();
                if (str.length() > 0) {
                    return str.charAt(0);
                }
                else {
                    return null;
                }
            }
            else {
                throw new TransformException("Cannot transform to Character from "
                        + model.getClass().getSimpleName() + ":" + model);
            }

        }
    }

    public static class BooleanToSModel extends AbstractTransform<Boolean, SModel> {

        public BooleanToSModel(Class modelType) {
            super(Boolean.class, modelType);
        }

        @Override
        public SModel fromSource(Boolean instance) throws TransformException {
            if (instance == null) {
                return SModel.NULL;
            }
            return new SModelBoolean(instance);
        }

        @Override
        public Boolean toSource(SModel model) throws TransformException {
            if (SModel.isNull(model)) {
                return null;
            }
            if (model instanceof SModelBoolean) {
                return ((SModelBoolean) model).getValue();
            }
            else if (model.isValue()) {
                SModelBoolean boolMod = new SModelBoolean(model.getStringValue());
                return boolMod.getValue();
            }
            throw new TransformException("Cannot transform to Boolean from "
                    + model.getClass().getSimpleName() + ":" + model);
        }
    }

    public static class DateToSModel extends AbstractTransform<Date, SModel> {

        public DateToSModel(Class modelType) {
            super(Date.class, modelType);
        }

        @Override
        public SModel fromSource(Date date) {
            return date == null ? SModel.NULL : new SModelDate(date);
        }

        @Override
        public Date toSource(SModel model) throws TransformException {
            if (SModel.isNull(model)) {
                return null;
            }
            if (model instanceof SModelDate) {
                return ((SModelDate) model).getValue();
            }
            else if (model instanceof SModelNumber) {
                // longValue drops any fraction, so a number model holding 1500.9 gives the instant
                // 1500 ms after the epoch.
                long millisSinceEpoch = ((SModelNumber) model).getValue().longValue();
                return new Date(millisSinceEpoch);
            }
            else if (model instanceof SModelString) {
                SModelString stringModel = (SModelString) model;
                String stringValue = stringModel.getStringValue();
                SModelDate dateMod = new SModelDate(stringValue);
                return dateMod.getValue();
            }
            throw new TransformException("Cannot transform to Date from "
                    + model.getClass().getSimpleName() + ":" + model);
        }
    }

    public static class ByteToSModel extends AbstractTransform<Byte, SModel> {

        public ByteToSModel(Class modelType) {
            super(Byte.class, modelType);
        }

        @Override
        public SModel fromSource(Byte instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public Byte toSource(SModel model) throws TransformException {
            if (SModel.isNull(model)) {
                return null;
            }
            if (model instanceof SModelNumber) {
                return ((SModelNumber) model).getByteValue();
            }
            if (model instanceof SModelString) {
                try {
                    return  AnyNumber.valueOf(((SModelString) model).getValue()).byteValue();
                } catch (NumberFormatException ex) {
                    // A parse failure is rethrown as a TransformException built from the
                    // NumberFormatException, so callers handle a single exception type. The Short,
                    // Integer, Float, Double and BigInteger transforms handle strings the same
                    // way.
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to Byte from "
                    + model.getClass().getSimpleName() + ":" + model);
        }
    }

    public static class ShortToSModel extends AbstractTransform<Short, SModel> {

        public ShortToSModel(Class modelType) {
            super(Short.class, modelType);
        }

        @Override
        public SModel fromSource(Short instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public Short toSource(SModel model) throws TransformException {
            if (SModel.isNull(model)) {
                return null;
            }
            if (model instanceof SModelNumber) {
                return ((SModelNumber) model).getShortValue();
            }
            if (model instanceof SModelString) {
                try {
                    return AnyNumber.valueOf(((SModelString) model).getValue()).shortValue();
                } catch (NumberFormatException ex) {
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to Short from "
                    + model.getClass().getSimpleName() + ":" + model);
        }
    }

    public static class IntegerToSModel extends AbstractTransform<Integer, SModel> {

        public IntegerToSModel(Class modelType) {
            super(Integer.class, modelType);
        }

        @Override
        public SModel fromSource(Integer instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public Integer toSource(SModel value) throws TransformException {
            if (SModel.isNull(value)) {
                return null;
            }
            if (value instanceof SModelNumber) {
                return ((SModelNumber) value).getIntegerValue();
            }
            else if (value instanceof SModelString) {
                try {
                    return AnyNumber.valueOf(((SModelString) value).getValue()).intValue();
                } catch (NumberFormatException ex) {
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to Integer, " + value);
        }
    }

    public static class LongToSModel extends AbstractTransform<Long, SModel> {

        public LongToSModel(Class modelType) {
            super(Long.class, modelType);
        }

        @Override
        public SModel fromSource(Long instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public Long toSource(SModel value) throws TransformException {
            if (SModel.isNull(value)) {
                return null;
            }
            if (value instanceof SModelNumber) {
                return ((SModelNumber) value).getLongValue();
            }
            else if (value instanceof SModelString) {
                try {
                    return Long.parseLong(((SModelString) value).getValue());
                } catch (NumberFormatException ex) {
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to Long, " + value);
        }
    }

    public static class FloatToSModel extends AbstractTransform<Float, SModel> {

        public FloatToSModel(Class modelType) {
            super(Float.class, modelType);
        }

        @Override
        public SModel fromSource(Float instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public Float toSource(SModel value) throws TransformException {
            if (SModel.isNull(value)) {
                return null;
            }
            if (value instanceof SModelNumber) {
                // Reads the stored number through floatValue, so a double model is narrowed; 0.1
                // stored as a double becomes the nearest float.
                return ((SModelNumber) value).getValue().floatValue();
            }
            else if (value instanceof SModelString) {
                try {
                    return AnyNumber.valueOf(((SModelString) value).getValue()).floatValue();
                } catch (NumberFormatException ex) {
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to Float, " + value);
        }
    }

    public static class DoubleToSModel extends AbstractTransform<Double, SModel> {

        public DoubleToSModel(Class modelType) {
            super(Double.class, modelType);
        }

        @Override
        public SModel fromSource(Double instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public Double toSource(SModel value) throws TransformException {
            if (SModel.isNull(value)) {
                return null;
            }
            if (value instanceof SModelNumber) {
                // doubleValue on the stored number; a long above 2^53 may lose its lowest digits
                // here.
                return ((SModelNumber) value).getValue().doubleValue();
            }
            else if (value instanceof SModelString) {
                try {
                    return AnyNumber.valueOf(((SModelString) value).getValue()).doubleValue();
                } catch (NumberFormatException ex) {
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to Double, " + value);
        }
    }

    public static class BigIntegerToSModel extends AbstractTransform<BigInteger, SModel> {

        public BigIntegerToSModel(Class modelType) {
            super(BigInteger.class, modelType);
        }

        @Override
        public SModel fromSource(BigInteger instance) throws TransformException {
            return instance == null ? SModel.NULL : new SModelNumber(instance);
        }

        @Override
        public BigInteger toSource(SModel value) throws TransformException {
            if (SModel.isNull(value)) {
                return null;
            }
            if (value instanceof SModelNumber) {
                // A BigInteger held by the model is returned as is. Other numbers, and the string
                // branch, go through longValue before building the BigInteger.
                Object num = ((SModelNumber) value).getValue();
                if (num instanceof BigInteger) {
                    return (BigInteger) num;
                }
                return BigInteger.valueOf(((SModelNumber) value).getValue().longValue());
            }
            else if (value instanceof SModelString) {
                try {
                    return BigInteger.valueOf(AnyNumber.valueOf(((SModelString) value).getValue()).longValue());
                } catch (NumberFormatException ex) {
                    throw new TransformException(ex);
                }
            }
            throw new TransformException("Cannot transform to BigInteger, " + value);
        }
    }

    /**
     * An exception is stored as a map holding only its class name under "type" and its message
     * under "message". Stack trace and cause are not written. Reading rebuilds the named class
     * when it fits the declared source type. Otherwise it returns a GenericExceptionWrapper, which
     * keeps the name and message.
     */
    public static class ThrowableToSModel extends AbstractTransform<Throwable, SModel> {

        private final Transformer transformer;

        public ThrowableToSModel(Transformer transformer, Class exType, Class modelType) {
            super(exType, modelType);
            this.transformer = transformer;
        }


        @Override
        public SModel fromSource(Throwable instance) throws TransformException {
            if (instance == null) {
                return SModel.NULL;
            }
            SNodeMap map = new SNodeMap(transformer);
            // A wrapper reports the class name it carries rather than its own, so an exception
            // that could not be rebuilt writes the same type string back on the next fromSource.
            if (instance instanceof GenericExceptionWrapper) {
                GenericExceptionWrapper wrapper = (GenericExceptionWrapper) instance;
                map.put("type", wrapper.getWrappedClassName());
                map.put("message", instance.getMessage());
            }
            else {
                map.put("type", instance.getClass().getName());
                map.put("message", instance.getMessage());
            }

            return map.getModel();
        }

        @Override
        public Throwable toSource(SModel model) throws TransformException {
            if (SModel.isNull(model)) {
                return null;
            }
            if (!(model instanceof SModelMap)) {
                throw new TransformException("Unable to convert to throwable: " + model);
            }
            SNodeMap map = new SNodeMap(transformer, (SModelMap)model);
            // "type" is read with require and "message" with get, so only the message may be
            // absent.
            String typeName = map.require("type", String.class);
            String message  = map.get("message", String.class);
            try {
                // Passing false loads the class without running its static initializers. The
                // lookup uses this class's loader.
                Class rtype = Class.forName(typeName, false, ThrowableToSModel.class.getClassLoader());
                // A named class outside the declared source type becomes a wrapper instead of an
                // instance that would fail the cast. For example, a RuntimeException name read
                // with an IOException source type gives a wrapper.
                if (!getSourceType().isAssignableFrom(rtype)) {
                    return new GenericExceptionWrapper(typeName, message);
                }
                try {
                    // A public String-message constructor is tried first, then a public
                    // no-argument one, which drops the message.
                    Object instance = rtype.getConstructor(String.class).newInstance(message);
                    return getSourceType().cast(instance);
                } catch (NoSuchMethodException ex) {
                    Object instance = rtype.getConstructor().newInstance();
                    return getSourceType().cast(instance);
                }

            } catch (Exception ex) {
                // Any failure lands here and yields a wrapper rather than a TransformException.
                // That includes an unknown class name, a class with neither constructor, and a
                // constructor that throws.
                return new GenericExceptionWrapper(typeName, message);
            }
        }
    }

    /**
     * Maps void results. Every value becomes SModel.NULL, and every model reads back as null
     * whatever it holds.
     */
    public static class VoidToSModel extends AbstractTransform<Void, SModel> {

        public VoidToSModel(Class modelType) {
            super(Void.class, modelType);
        }

        @Override
        public SModel fromSource(Void instance) throws TransformException {
            return SModel.NULL;
        }

        @Override
        public Void toSource(SModel value) throws TransformException {
            return null;
        }
    }

    /**
     * fromSource unwraps a node's model. toSource wraps a model as a node through SNodeBuilder
     * with this transformer. The lookups use this class inverted to turn models into nodes.
     */
    public static class SNodeToSModel extends AbstractTransform<SNode, SModel> {

        private final Transformer transformer;

        public SNodeToSModel(Transformer transformer, Class nodeType, Class modelType) {
            super(nodeType, modelType);
            this.transformer = transformer;
        }

        @Override
        public SNode toSource(SModel instance) throws TransformException {
            // A null model is passed straight to SNodeBuilder.wrapModel with no check here.
            return SNodeBuilder.wrapModel(transformer, instance);
        }

        @Override
        public SModel fromSource(SNode value) throws TransformException {
            return value == null ? SModel.NULL : value.getModel();
        }
    }

    /**
     * Same wrapping as SNodeToSModel for toSource. fromSource also accepts SObjects that are not
     * SNodes.
     */
    public static class SObjectToSModel extends AbstractTransform<SObject, SModel> {

        private final Transformer transformer;

        public SObjectToSModel(Transformer transformer, Class nodeType, Class modelType) {
            super(nodeType, modelType);
            this.transformer = transformer;
        }

        @Override
        public SObject toSource(SModel instance) throws TransformException {
            return SNodeBuilder.wrapModel(transformer, instance);
        }

        @Override
        public SModel fromSource(SObject value) throws TransformException {
            if (value == null) {
                return SModel.NULL;
            }
            if (value instanceof SNode) {
                return ((SNode)value).getModel();
            }
            // This converts the raw value back through the whole transformer with SModel as the
            // target, so the raw value's type needs its own SModel transform somewhere in the
            // chain.
            return transformer.transformTo(value.raw(), SModel.class);
        }
    }

    public static class DataNodeToSModel extends AbstractTransform<DataNode, SModel> {

        private final Transformer transformer;

        public DataNodeToSModel(Transformer transformer, Class nodeType, Class modelType) {
            super(nodeType, modelType);
            this.transformer = transformer;
        }

        @Override
        public DataNode toSource(SModel instance) throws TransformException {
            if (instance == null) {
                return null;
            }
            return SDataNode.wrap(instance.toRaw(), transformer);
        }

        @Override
        public SModel fromSource(DataNode value) throws TransformException {
            if (value == null) {
                return SModel.NULL;
            }
            // The model is built from the node's raw data by SModels.toModel, not through the
            // transformer.
            return SModels.toModel(value.raw());
        }
    }

}
