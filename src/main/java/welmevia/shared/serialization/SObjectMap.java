/*
 * Keeps named values in insertion order and converts them to the requested type when they are
 * read. get returns a value unchanged when it already fits the type. Otherwise it decodes by the
 * stored kind: strings through the serializer, SNodes by their own deserialize, and SModels after
 * being wrapped as SNodes. require adds a null check on top of get.
 */
package welmevia.shared.serialization;

import welmevia.shared.collection.SMap;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.TransformException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SObjectMap implements SMap {

    /**
     * LinkedHashMap keeps keys in insertion order, which getKeys and toString expose.
     */
    private final Map<String, Object> data = new LinkedHashMap(10);
    private final SyntaxedSerializer serializer;

    public SObjectMap(SyntaxedSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Shares the serializer and copies only the entry references. Later puts on either map leave
     * the other unchanged, but the stored values themselves are shared.
     */
    public SObjectMap(SObjectMap map) {
        this(map.serializer);
        data.putAll(map.data);
    }

    public SObjectMap copy() {
        return new SObjectMap(this);
    }

    @Override
    public void put(String name, Object value) {
        data.put(name, value);
    }

    @Override
    public Object getRaw(String name) {
        return data.get(name);
    }

    @Override
    public <T> T get(String name, Class<T> type) throws TransformException {
        Object value = data.get(name);
        if (value == null) {
            return null;
        }
        else if (ReflectUtil.isAssignableFrom(type, value.getClass())) {
            return type.cast(value);
        }
        else {
            if (value instanceof String) {
                return serializer.deserialize(value.toString(), type);
            }
            else if (value instanceof SNode) {
                return ((SNode) value).deserialize(type);
            }
            else if (value instanceof SModel) {
                // The model is wrapped with the inner serializer from getSerializer, so it decodes
                // the same way as a stored SNode.
                SNode node = SNodeBuilder.wrapModel(serializer.getSerializer(), (SModel) value);
                return node.deserialize(type);
            }
            throw new TransformException(String.format("For key \"%s\" Cannot convert %s(%s) to a %s",
                    name, value.getClass().getSimpleName(), value.toString(), type.getSimpleName()));
        }
    }

    @Override
    public <T> T require(String name, Class<T> type) throws TransformException {
        T item = get(name, type);
        if (item == null) {
            throw new NullPointerException(String.format("\"%s\" is required ", name));
        }
        return item;
    }

    @Override
    public boolean hasKey(String name) {
        return data.containsKey(name);
    }

    @Override
    public Collection<String> getKeys() {
        // Returns the map's live key set, so later puts show up in it.
        return data.keySet();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public int size() {
        return data.size();
    }


    @Override
    public String toString() {
        return data.toString();
    }

}
