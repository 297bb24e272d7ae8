package welmevia.shared.node;

import welmevia.shared.collection.IteratorAdaptor;
import welmevia.shared.collection.IteratorIterable;
import welmevia.shared.collection.SMap;
import welmevia.shared.collection.SMapChain;
import welmevia.shared.predicate.Closure;
import welmevia.shared.sstore.SMappingGroup;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A wrapped node of type SModelMap
 *
 * @see SNode
 */
public class SNodeMap extends SNode implements SMap {

    private static final Logger log = Logger.getLogger(SNodeMap.class);

    /**
     * The underlying model for this node.
     */
    private final SModelMap model;

    /**
     * Never throws TransformException. The first map is returned unchanged when the source fails
     * to transform, is null, or is not an SMap. IOException still propagates. Unlike merge, the
     * content type is not checked.
     */
    public static SMap mergeForceIgnore(SMap first, SNodeSource node) throws IOException {
        try {
            SNode sourceNode = node.getNode();
            if (SNode.isNull(sourceNode)) {
                return first;
            }
            if (!(sourceNode instanceof SMap)) {
                log.warn("SNodeSource is not a SMap, is a " + sourceNode.getClass().getSimpleName() + ", skipping");
                return first;
            }
            // first is passed ahead of the source node.
            return new SMapChain(first, sourceNode);
        } catch (TransformException ex) {
            return first;
        }
    }

    @NotNull
    public static SMap merge(SMap first, SNodeSource node) throws IOException, TransformException {
        if (!node.isNodeContextType()) {
            return first;
        }
        SNode sourceNode = node.getNode();

        if (SNode.isNull(sourceNode)) {
            return first;
        }
        return new SMapChain(first, sourceNode);
    }

    /**
     * Create a new empty SNodeMap with the given transformer
     *
     * @param transformer the transformer context for this node
     */
    public SNodeMap(Transformer transformer) {
        this(transformer, new SModelMap());
    }

    /**
     * Create a new SNodeMap wrapping the given model
     *
     * @param transformer the transformer context for this node
     * @param model the model to wrap
     */
    public SNodeMap(Transformer transformer, SModelMap model) {
        super(transformer,model);
        this.model = model;
    }

    public SNodeMap copy() {
        // The copy shares this node's transformer and gets its own model from model.copy().
        return new SNodeMap(transformer, this.model.copy());
    }

    public void copyToSkipNull(SMappingGroup group, Object bean) throws TransformException {
        group.copyToSkipNull(transformer,this,bean);
    }

    /**
     * Returns the underlying model for this node.
     *
     * @return the SModel of this node.
     */
    @Override
    public SModelMap getModel() {
        return model;
    }

    /**
     * Transform the value this node represents to an instance of class type.
     *
     * @param type The class type of transform to
     * @param <T>  The type of value the node should be transform to
     * @return The value of type T the SModel is transformed to.
     * @throws TransformException if no transform is configured to transform the
     *                                SModel to type
     */
    @Override
    public <T> T deserialize(Class<T> type) throws TransformException {
        return transformer.transformTo(model, type);
    }



    public <E> Map<String, E> deserializeMap(Class<E> secondType) throws TransformException {
        // Keys stay as strings. A HashMap keeps no entry order.
        Map<String, E> map = new HashMap<>(size());
        for (Entry e : entries()) {
            E element = e.deserialize(secondType);
            String key = e.getKey();
            map.put(key, element);
        }


        return map;
    }


    public <K, E> Map<K, E> deserializeMap(Class<K> firstType, Class<E> secondType) throws TransformException {
        Map<K, E> map;
        // An EnumMap needs the enum class. Any other key type falls back to a HashMap.
        if (firstType.isEnum()) {
            map = new EnumMap(firstType);
        } else {
            map = new HashMap<>(size());
        }
        for (Entry e : entries()) {
            E element = e.deserialize(secondType);
            // Keys are converted by the transformer. Two keys that convert to the same value
            // collide, and the later entry overwrites the earlier one.
            K key = transformer.transformTo(e.getKey(), firstType);
            map.put(key, element);
        }


        return map;
    }


    /**
     * Always returns false, this is a not null node
     *
     * @return false
     */
    @Override
    public boolean isNull() {
        return false;
    }


    @Override
    public boolean hasKey(String key) {
        return model.hasKey(key);
    }

    /**
     * Put the SModel representation of the given Object in the map and return
     * this Node.
     *
     * @param key   The key for this SModel entry.
     * @param value The object to transform to a SModel.
     * @return this SNodeMap.
     * @throws TransformException If there is no transformer to transform value
     */
    public SNodeMap withPut(String key, Object value) throws TransformException {
        put(key, value);
        return this;
    }

    @Override
    public void put(String key, Object value) throws TransformException {
        // A Collection is stored as a new nested list, with each element going through
        // SNodeList.add. Any other value, including a Map, goes to the transformer whole.
        if (value instanceof Collection) {
            putList(key).addAll((Collection) value);
        } else {
            SModel t = transformer.transformTo(value, SModel.class);
            model.put(key, t);
        }
    }

    public SNodeMap set(String key, Object value) throws TransformException {
        put(key, value);
        return this;
    }

    /**
     * Unlike put, values are never split into nested lists; each one goes to the transformer
     * directly. If a value fails, the entries before it stay written.
     */
    public SNodeMap putAll(Map<?, ?> map) throws TransformException {

        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Keys of any type are converted to String by the transformer.
            String key = transformer.transformTo(e.getKey(), String.class);
            SModel item = transformer.transformTo(e.getValue(), SModel.class);
            model.put(key, item);
        }


        return this;
    }

    /**
     * Create a new empty node of type List and put the List SModel in this map
     * at the given key.
     *
     * @param key The key to add the SModel to.
     * @return SNodeList The node wrapping the created and added SModelList.
     */
    @NotNull
    public SNodeList putList(String key) {
        SNodeList list = new SNodeList(transformer);
        // The child's model is stored by reference, so writes through the returned node appear
        // under this key.
        model.put(key, list.getModel());
        return list;
    }

    /**
     * Create a new empty node of type Map and put the Map SModel in this map
     * at the given key.
     *
     * @param key The key to add the SModel to.
     * @return SNodeMap The node wrapping the created and added SModelMap.
     */
    @NotNull
    public SNodeMap putMap(String key) {
        SNodeMap map = new SNodeMap(transformer);
        model.put(key, map.getModel());
        return map;
    }

    /**
     * Get the raw value of type T from this map.
     *
     * @param <T>  The type to transform the SModel to.
     * @param key  The key to get the object by.
     * @param type The type to transform the SModel to.
     * @return The object at key.
     * @throws TransformException if there is no transformer configured to
     *                                transform the SModel type and type.
     */
    @Override
    public <T> T get(String key, Class<T> type) throws TransformException {
        // A missing key yields null here, which is still handed to the transformer.
        SModel item = model.get(key);

        try {

            // Both failure types are rethrown as TransformException prefixed with the key and
            // type, so callers only need to catch one type. Other runtime exceptions pass through.
            return transformer.transformTo(item, type);
        } catch (ClassCastException ex) {
            throw new TransformException(String.format("SNodeMap.get(%s,%s): %s", key, type.getSimpleName(), ex.getMessage()), ex);
        } catch (TransformException ex) {
            throw new TransformException(String.format("SNodeMap.get(%s,%s): %s", key, type.getSimpleName(), ex.getMessage()), ex);
        }

    }


    public <T> T get(String key, Class<T> type, T defaultValue) throws TransformException {
        T item = get(key, type);
        // The default replaces any null result from get, whether the key is absent or the value
        // converted to null.
        if (item == null) {
            return defaultValue;
        }
        return item;
    }


    /**
     * Try to get the raw value of type T from this map. If it can not be
     * gotten, return def.
     *
     * @param <T>  The type to transform the SModel to.
     * @param key  The key to get the object by.
     * @param type The type to transform the SModel to.
     * @param def  The default value to return if the item can not be gotten.
     * @return The object at key.
     */
    @Override
    public <T> T tryGet(String key, Class<T> type, T def) {
        T result;
        try {
            // get already turns cast failures into TransformException, so they fall back to def as
            // well. Other runtime exceptions still escape.
            result = get(key, type);
        } catch (TransformException e) {
            return def;
        }
        if (result != null) {
            return result;
        }
        return def;
    }

    public <T> void with(String key, Class<T> type, Closure<T> call) throws Exception {
        // The closure runs only when the key holds a model. This bypasses get, so transform errors
        // are not prefixed with the key.
        SModel s = model.get(key);
        if (s != null) {
            T result = transformer.transformTo(s, type);
            call.execute(result);
        }
    }

    @Override
    public <T> T require(String key, Class<T> type) throws TransformException {

        T result = get(key, type);
        // A null produced by the transformer is treated the same as a missing key.
        if (result == null) {
            throw new TransformException("Required value missing key:\"" + key + "\"");
        }
        return result;
    }

    /**
     * Get the SModelList at key as a SNodeList.
     *
     * @param key the key to get the node at.
     * @return SNodeList The node wrapping the SModelList.
     * @throws TransformException if the SModel is not a SModelList.
     */
    public SNodeList getList(String key) throws TransformException {
        SModel item = model.get(key);
        // Absent key gives null; present but wrong type throws. requireList and requireMap rely on
        // this split.
        if (item == null) {
            return null;
        }
        if (!(item instanceof SModelList)) {
            throw new TransformException(String.format("Model wrong type, expected %s, got %s for key \"%s\"", SModelList.class.getSimpleName(), item.getClass().getSimpleName(), key));
        }
        return new SNodeList(transformer, (SModelList) item);
    }

    public SNodeList requireList(String key) throws TransformException {
        SNodeList requiredList = getList(key);
        if (requiredList == null) {
            throw new TransformException("Required List missing for key \"" + key + "\"");
        }
        return requiredList;
    }

    /**
     * Get the SModelMap at key as a SNodeMap.
     *
     * @param key the key to get the node at.
     * @return SNodeMap The node wrapping the SModelMap.
     * @throws TransformException if the SModel is not a SModelMap.
     */
    public SNodeMap getMap(String key) throws TransformException {
        SModel item = model.get(key);
        if (item == null) {
            return null;
        }
        if (!(item instanceof SModelMap)) {
            throw new TransformException(String.format("Model wrong type, expected %s, got %s for key \"%s\"", SModelMap.class.getSimpleName(), item.getClass().getSimpleName(), key));
        }
        return new SNodeMap(transformer, (SModelMap) item);
    }

    public SNodeMap requireMap(String key) throws TransformException {
        SNodeMap node = getMap(key);
        if (node == null) {
            throw new TransformException("Required Map missing for key \"" + key + "\"");
        }
        return node;
    }


    @Override
    public Set<String> getKeys() {
        return model.getKeys();
    }


    @Override
    public int size() {
        return model.size();
    }


    @Override
    public boolean isEmpty() {
        return model.isEmpty();
    }

    public void mergeIn(SNodeMap other) {
        // Reads the argument's model directly, so every entry it holds is put into this model.
        model.putAll(other.model);
    }


    public Iterable<Entry> entries() {
        // Entries are wrapped lazily, one new Entry per step.
        Iterator<Entry> it = new IteratorAdaptor<SModelMap.Entry, Entry>(model.entries().iterator()) {
            @Override
            public Entry fromSource(SModelMap.Entry source) {
                return new Entry(transformer, source);
            }
        };
        return new IteratorIterable<Entry>(it);
    }

    /**
     * A node for one map entry. The entry itself is a plain SNode over the value model; getNode
     * wraps that model in the matching node subtype.
     */
    public static class Entry extends SNode {
        private final SModelMap.Entry entry;

        public Entry(Transformer transformer, SModelMap.Entry entry) {
            super(transformer,entry.getModel());
            this.entry = entry;
        }

        public String getKey() {
            return entry.getKey();
        }

        public SNode getNode() {
            return SNodeBuilder.wrapModel(transformer, entry.getModel());
        }
    }
}
