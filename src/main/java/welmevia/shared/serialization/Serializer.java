/*
 * Converts Java objects to and from SModel trees, and through a SerializerSyntax to and from text.
 * It does this by looking up a Transform<T, SModel> for a class on the wrapped Transformer and
 * wrapping it in a TypeSerializer. The Transformer methods pass straight through to that delegate.
 * The TypeSerializers and node builders created here are bound back to this Serializer, so nested
 * values go through the same lookups. Inbound text is parsed by the syntax into an SModel and then
 * converted to the requested type, and outbound values take the reverse path.
 */
package welmevia.shared.serialization;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.DataNode;
import welmevia.shared.collection.Iterables;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModels;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.transform.CompositeTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Serializer implements Transformer {

    private final Transformer transformer;

    public Serializer(Transformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public <T> T getInstance(Class<T> type) {
        return transformer.getInstance(type);
    }

    @Override
    public <S, R> Transform<S, R> findTransform(Class<S> sourceType, Class<R> resultType) {
        return transformer.findTransform(sourceType, resultType);
    }

    @Override
    public <S, R> R transformTo(S source, Class<R> resultType) throws TransformException {
        return transformer.transformTo(source, resultType);
    }

    /**
     * Same lookup as getTransform(Class), but a missing transform becomes a TransformException
     * naming both types, for callers that cannot go on without one.
     */
    protected <T> Transform<T, SModel> requireTransform(Class<T> type) throws TransformException {
        final Transform<T, SModel> transform = getTransform(type);
        if (transform != null) {
            return transform;
        }
        throw new TransformException(String.format("Transform Not Found (%s -> %s)", type, SModel.class.getSimpleName()));
    }

    public <T> Transform<T, SModel> getTransform(Class<T> type) {

        // Checked up front so a null class fails here with a clear message rather than somewhere
        // inside the delegate's lookup.
        if (type == null) {
            throw new NullPointerException("type is null");
        }

        // Null when the delegate has no transform from this class to SModel; each caller decides
        // whether that is an error.
        final Transform<T, SModel> transform = transformer.findTransform(type, SModel.class);
        return transform;
    }

    public <T> Transform<T, String> getTransform(SerializerSyntax syntax, Class<T> type) {

        final Transform<T, SModel> transform = getTransform(type);
        if (transform == null) {
            return null;
        }

        // Chains the object-to-SModel transform with a syntax step, so one transform turns an
        // instance straight into text and text back into an instance; null if no SModel transform
        // exists for the type.
        return new CompositeTransform<T, String>(
                transform,
                new SyntaxSModelTransform(syntax));
    }

    /**
     * Build Serializer (SModel<->T)
     */
    public <T> TypeSerializer<T> getSerializer(Class<T> type) {

        final Transform<T, SModel> transform = getTransform(type);
        if (transform == null) {
            return null;
        }

        // The builder is bound to this Serializer, so nodes it wraps can resolve transforms for
        // nested values through the same delegate.
        return new TypeSerializer<T>(new SNodeBuilder(this), transform);
    }

    public <T> TypeSerializer<T> requireSerializer(Class<T> type) throws TransformException {
        return new TypeSerializer<T>(new SNodeBuilder(this), requireTransform(type));
    }

    /**
     * SERIALIZE Object->SModel
     */
    public SModel serialize(Object value) throws TransformException {

        // Null is handled before the lookup because there is no runtime class to look up; it
        // becomes the shared NULL model.
        if (value == null) {
            return SModel.NULL;
        }

        // The lookup key is the value's runtime class, not any declared type, and
        // requireSerializer throws when the delegate finds no transform for it.
        final TypeSerializer adaptor = requireSerializer(value.getClass());
        final SModel model = adaptor.serialize(value);
        return model;
    }

    /**
     * SERIALIZE Object->String
     */
    public String serialize(SerializerSyntax syntax, Object value) throws TransformException {

        final SModel model = serialize(value);
        return syntax.serialize(model);
    }

    /**
     * SERIALIZE Object->SModelList
     */
    public SModelList serializeList(Object arr) throws TransformException {

        // Null input yields an empty list, not a list holding the NULL model.
        if (arr == null) {
            return new SModelList();
        }

        // An existing SModelList is returned as is, without serializing or copying its items.
        if (arr instanceof SModelList) {
            return (SModelList) arr;
        }

        // Iterable input is expanded item by item, each item looked up by its own runtime class;
        // e.g. a list of two strings gives an SModelList of two models in the same order.
        if (Iterables.isIterable(arr)) {
            final SModelList model = new SModelList();
            for (Object item : Iterables.iterate(arr)) {
                final SModel itemModel = serialize(item);
                model.add(itemModel);
            }
            return model;
        }

        // Anything else becomes a one-element list.
        final SModelList model = new SModelList();
        model.add(serialize(arr));
        return model;
    }

    /**
     * SERIALIZE Object->String
     */
    public <T> String serializeCollection(SerializerSyntax syntax, Collection<T> collection, Class<T> type) throws TransformException {

        if (collection == null) {
            return null;
        }

        // Looked up once before the loop; when it is null, each element falls back to
        // requireSerializer, which throws, so an empty collection still yields an empty list while
        // a non-empty one fails.
        final TypeSerializer<T> serializer = getSerializer(type);

        final SModelList modelList = new SModelList();
        for (T element : collection) {
            final SModel model = (serializer != null ? serializer : requireSerializer(type)).serialize(element);
            modelList.add(model);
        }

        return syntax.serialize(modelList);
    }


    /** DESERIALIZE String->Object */
    public <T> T deserialize(SerializerSyntax syntax, String input, Class<T> type) throws TransformException {
        final SModel model = syntax.deserialize(input);
        return deserialize(model, type);
    }

    public <T> List<T> deserializeList(SerializerSyntax syntax, String input, Class<T> type) throws TransformException {

        // Blank or whitespace-only input means no elements, and the syntax is never asked to parse
        // it.
        if (StringUtil.isEmptyTrim(input)) {
            return Collections.emptyList();
        }

        final SNode root = deserializeToNode(syntax, input);
        if (root.isNull()) {
            return Collections.emptyList();
        }

        // A single non-list value is accepted as a one-element list; if it cannot be converted,
        // the error says the input was neither a list nor a valid element, keeping the original
        // message.
        if (!(root instanceof SNodeList)) {
            try {
                final T element = root.deserialize(type);
                return CollectionUtil.singletonList(element);
            } catch (TransformException ex) {
                throw new TransformException("Not a list or valid single element (" + ex.getMessage() + ")");
            }
        }

        final SNodeList nodeList = (SNodeList) root;

        final List<T> list = new ArrayList<T>(nodeList.size());
        for (SNode node : nodeList) {
            list.add(node.deserialize(type));
        }
        return list;
    }

    /** DESERIALIZE SModel->Object */
    public <T> T deserialize(SModel model, Class<T> type) throws TransformException {
        // The raw TypeSerializer makes the result an unchecked cast to T.
        final TypeSerializer adaptor = requireSerializer(type);
        final T instance = (T) adaptor.deserialize(model);
        return instance;
    }

    /** DESERIALIZE DataNode->Object */
    public <T> T deserialize(DataNode node, Class<T> type) throws TransformException {
        // The node's raw value is first turned into an SModel and then handled like any other
        // model.
        final SModel model = SModels.toModel(node.raw());
        return deserialize(model, type);
    }

    public SNode deserializeToNode(SerializerSyntax syntax, String input) throws TransformException {
        final SModel model = syntax.deserialize(input);
        return SNodeBuilder.wrapModel(this, model);
    }

    public Object[] deserializeToArray(SModelList modelList, Class... types) throws TransformException {

        final Object[] values = new Object[modelList.size()];
        for (int i = 0; i < values.length; i++) {

            final SModel model = modelList.get(i);
            final Class type;
            // With more than one type, position i uses types[i], so the types must cover every
            // element; with a single type it applies to all, e.g. one String type and three models
            // yield three Strings.
            if (types.length > 1) {
                type = types[i];
            } else {
                type = types[0];
            }
            values[i] = deserialize(model, type);
        }
        return values;
    }
}
