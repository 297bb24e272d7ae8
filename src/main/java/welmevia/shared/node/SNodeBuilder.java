/*
 * Builds SNode trees from Java values, from SModels and through typed factory methods, each
 * builder bound to one Transformer that converts keys and leaf values. wrapModel chooses the SNode
 * subclass that matches the kind of model, and SNode iteration uses it to wrap children. merge
 * copies one node into another in place.
 */
package welmevia.shared.node;

import welmevia.shared.collection.Iterables;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.FatalException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SNodeBuilder implements Serializable {
    /**
     * Shared builder bound to TransformUtil.TRANSFORMER.
     */
    public static final SNodeBuilder SIMPLE = new SNodeBuilder(TransformUtil.TRANSFORMER);


    @SuppressWarnings({"unchecked"})
    @NotNull
    public static SNode wrapModel(Transformer transformer, SModel model) {
        return wrapModel(transformer, model, null);
    }


    @SuppressWarnings({"unchecked"})
    @NotNull
    public static SNode wrapModel(Transformer transformer, SModel model, Class expectedType) {
        // For a null model the expected type decides the shape: a list or map node type gets a new
        // empty container, so a caller asking for a list never receives a value node; any other
        // type gets a null value node.
        if (SModel.isNull(model)) {
            if (expectedType == null)
                return new SNodeValue(transformer, SModel.NULL);
            else if (SNodeList.class.isAssignableFrom(expectedType))
                return new SNodeList(transformer, new SModelList());
            else if (SNodeMap.class.isAssignableFrom(expectedType))
                return new SNodeMap(transformer, new SModelMap());
            else
                return new SNodeValue(transformer, SModel.NULL);
        } else if (model instanceof SModelList) {
            return new SNodeList(transformer, (SModelList) model);
        } else if (model instanceof SModelMap) {
            return new SNodeMap(transformer, (SModelMap) model);
        } else if (model.isValue()) {
            return new SNodeValue(transformer, model);
        } else {
            throw new IllegalArgumentException("Unknown model class \"" + model.getClass().getName() + "\"");
        }
    }

    /**
     * Mutates and returns n1. Each key of n2 is put into n1 and overwrites an equal key. A list n1
     * receives each child of a collection n2, which for a map n2 means its values, or else n2
     * itself as one element. Any other n1 is returned unchanged, and a TransformException is
     * rethrown as FatalException.
     */
    public static SNode merge(SNode n1, SNode n2) {


        try {
            if (n1.isMap()) {
                for (String key : n2.getKeys()) {
                    SNode value = n2.get(key);
                    n1.put(key, value);
                }
            } else if (n1.isList()) {
                if (n2.isCollection()) {
                    for (SNode value : n2) {
                        n1.add(value);
                    }
                } else {
                    n1.add(n2);
                }
            }
            return n1;
        } catch (TransformException ex) {
            throw new FatalException(ex);
        }

    }


    private final Transformer transformer;

    public SNodeBuilder(Transformer transformer) {
        this.transformer = transformer;
    }

    @NotNull
    public Transformer getTransformer() {
        return transformer;
    }

    @SuppressWarnings({"unchecked"})
    @NotNull
    public SNode wrap(SModel model) {
        return wrapModel(transformer, model);
    }


    @NotNull
    public SNode toNode(Object obj) throws TransformException {
        // Existing SNodes are returned unchanged and SModels are wrapped. Maps and iterables
        // become new map and list nodes built recursively, with keys converted to String by the
        // Transformer, and anything else goes through newValue. The Map test comes before the
        // iterable test so that maps keep their keys.
        if (obj instanceof SNode)
            return (SNode) obj;
        if (obj instanceof SModel)
            return wrapModel(transformer, (SModel) obj);
        if (obj instanceof Map) {
            SNodeMap nodeMap = newMap();
            Map<Object, Object> map = (Map<Object, Object>) obj;
            for (Map.Entry entry : map.entrySet()) {
                String key = transformer.transformTo(entry.getKey(), String.class);
                SNode value = toNode(entry.getValue());
                nodeMap.put(key, value);
            }
            return nodeMap;
        }
        if (Iterables.isIterable(obj)) {
            SNodeList nodeList = newList();
            for (Object item : Iterables.iterate(obj)) {
                SNode value = toNode(item);
                nodeList.add(value);
            }
            return nodeList;
        }
        return newValue(obj);
    }


    @NotNull
    public SNodeValue newString(String value) {
        // Like every typed factory here, a null argument gives a null value node instead of
        // throwing.
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);

        return new SNodeValue(transformer, new SModelString(value));
    }

    @NotNull
    public SNodeValue newMessage(InputStreamMessage message) {
        if (message == null)
            return new SNodeValue(transformer, SModel.NULL);

        return new SNodeValue(transformer, new SModelStreamMessage(message));
    }

    @NotNull
    public SNodeValue newInteger(Long value) {
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);

        return new SNodeValue(transformer, new SModelNumber(value));
    }

    @NotNull
    public SNodeValue newInteger(Integer value) {
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);
        // The narrower integer types are widened to long and go through the Long overload, so
        // every integer node holds an SModelNumber built from a Long.
        return newInteger((long) value);
    }

    @NotNull
    public SNodeValue newInteger(Short value) {
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);
        return newInteger((long) value);
    }

    @NotNull
    public SNodeValue newInteger(Byte value) {
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);
        return newInteger((long) value);
    }

    @NotNull
    public SNodeValue newBoolean(Boolean value) {
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);

        return new SNodeValue(transformer, new SModelBoolean(value));
    }

    @NotNull
    public SNodeValue newDate(Date value) {
        if (value == null)
            return new SNodeValue(transformer, SModel.NULL);

        return new SNodeValue(transformer, new SModelDate(value));
    }

    @NotNull
    public SNode newValue(Object value) throws TransformException {
        // Unlike the typed factories, the Transformer decides the model, so the result can be a
        // list or map node as well as a value.
        SModel model = transformer.transformTo(value, SModel.class);
        return wrapModel(transformer, model);
    }

    @NotNull
    public SNodeValue newNull() {

        return new SNodeValue(transformer, SModel.NULL);
    }

    @NotNull
    public SNodeList newList() {
        return new SNodeList(transformer);
    }

    @NotNull
    public SNodeList newList(Collection items) throws TransformException {
        // The model is presized to the collection's size before the items go through
        // SNodeList.addAll; a null collection throws NullPointerException here.
        SNodeList list = new SNodeList(transformer, new SModelList(items.size()));
        list.addAll(items);
        return list;
    }

    @NotNull
    public SNodeMap newMap() {
        return new SNodeMap(transformer);
    }

}
