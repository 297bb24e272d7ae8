/*
 * Wraps an SModel tree together with a Transformer, and offers navigation by key, index and dotted
 * path, changes to map and list models, and conversion of the model to Java types through the
 * Transformer. A null model is replaced by SModel.NULL at construction, and navigation returns the
 * shared NULL node where a key or index does not apply. get returns plain SNode wrappers, while
 * iteration wraps each child through SNodeBuilder.wrapModel and so yields list, map or value
 * subclasses.
 */
package welmevia.shared.node;

import welmevia.shared.collection.IteratorAdaptor;
import welmevia.shared.collection.SMap;
import welmevia.shared.collection.ValueIterator;
import welmevia.shared.json.Jsonable;
import welmevia.shared.predicate.Filter;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.sstore.SMapping;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.transform.ValueNull;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ValueNull
public class SNode implements Iterable<SNode>, SMap, Jsonable, SObject {

    /**
     * The path is split on dots once, and each filter call then walks it with get(String); "a.b"
     * applied to a map holding a map under a returns the node under b. A step through a node that
     * is not a map returns NULL instead of throwing.
     */
    public static Filter<SNode> parseExpression(final String exp) {
        final List<String> parts = StringUtil.split(exp, ".");

        return new Filter<SNode>() {
            @Override
            public SNode filter(SNode item) {
                for (String part : parts) {
                    item = item.get(part);
                }
                return item;
            }

            @Override
            public String toString() {
                return String.format("Filter(SNode(%s))", exp);
            }
        };
    }

    public static boolean isNotNull(SNode node) {
        return !isNull(node);
    }

    public static boolean isNull(SNode node) {
        return node == null || node.isNull();
    }

    /**
     * The shared null node has no Transformer, so deserialize on it returns null.
     */
    @ValueNull
    public final static SNode NULL = new SNode(null, null);
    protected final Transformer transformer;
    protected final SModel model;

    protected SNode(Transformer transformer, SModel model) {
        this.transformer = transformer;
        if (model != null)
            this.model = model;
        else
            this.model = SModel.NULL;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    @Override
    @NotNull
    public String serializeToJson() {
        return Syntax.JSON.serialize(model);
    }

    @Override
    public void put(String name, Object value) throws TransformException {
        // Only map models accept put. The value is converted to SModel before it is stored, so a
        // TransformException leaves the map as it was.
        if (model instanceof SModelMap) {
            SModel valueModel = transformer.transformTo(value, SModel.class);
            ((SModelMap) model).put(name, valueModel);
        } else
            throw new IllegalArgumentException("Not a map");
    }

    /**
     * Values are converted and appended in argument order; a failure part-way leaves the earlier
     * values appended. Returns this so calls can be chained.
     */
    public SNode add(Object... values) throws TransformException {
        if (model instanceof SModelList) {
            for (Object value : values) {
                SModel valueModel = transformer.transformTo(value, SModel.class);
                ((SModelList) model).add(valueModel);
            }
            return this;
        } else
            throw new IllegalArgumentException("Not a list");
    }

    @Override
    public <T> T get(String name, Class<T> type) throws TransformException {
        return get(name).deserialize(type);
    }

    /**
     * The default is used only when the key is absent; a key that is present but holds a null
     * model is still deserialized.
     */
    public <T> T tryGet(String name, Class<T> type, T defaultValue) throws TransformException {
        if (hasKey(name))
            return get(name).deserialize(type);
        return defaultValue;
    }

    @Override
    public Object getRaw(String name) {
        return get(name).raw();
    }

    @Override
    public Object raw() {
        SModel model = getModel();
        if (model == null)
            return null;
        return model.toRaw();
    }

    @Override
    @NotNull
    public <T> T require(String name, Class<T> type) throws TransformException {
        // Unlike get, a missing or null-valued key throws IllegalArgumentException that names the
        // key.
        SNode value = get(name);
        if (isNull(value))
            throw new IllegalArgumentException("Missing Value: " + name);
        return value.deserialize(type);
    }

    @Override
    public boolean hasKey(String name) {
        if (model instanceof SModelMap)
            return ((SModelMap) model).hasKey(name);

        return false;
    }

    @Override
    @NotNull
    public Collection<String> getKeys() {
        if (model instanceof SModelMap)
            return ((SModelMap) model).getKeys();

        return Collections.emptySet();
    }

    @Override
    public boolean isEmpty() {
        // A plain value is never empty and a null model is always empty, which matches size below.
        if (model instanceof SModelMap) {
            return ((SModelMap) model).isEmpty();
        }
        if (getModel() instanceof SModelList) {
            return ((SModelList) model).isEmpty();
        }
        if (isNull())
            return true;

        return false;
    }

    @Override
    public int size() {
        // Maps and lists report their entry count, a non-null value counts as one and a null model
        // as zero; get(int) relies on this when it resolves negative positions.
        if (model instanceof SModelMap) {
            return ((SModelMap) model).size();
        }
        if (getModel() instanceof SModelList) {
            return ((SModelList) model).size();
        }
        if (!isNull())
            return 1;

        return 0;
    }

    public SModel getModel() {
        return model == null ? SModel.NULL : model;
    }

    public String serialize(SerializerSyntax syntax) {
        if (isNull())
            return null;
        return syntax.serialize(getModel());
    }

    /**
     * Turns the model into a String with the Transformer and parses it with the given syntax into
     * a new, separate node; without a Transformer it returns null.
     */
    public SNode syntax(SerializerSyntax syntax) throws TransformException {
        if (transformer == null)
            return null;
        String str = transformer.transformTo(getModel(), String.class);
        SModel valueModel = syntax.deserialize(str);
        return new SNode(transformer, valueModel);
    }

    /**
     * Values come back in their raw Java form, while maps and lists return this node itself.
     */
    public Object getValue() {
        if (model == null)
            return null;

        if (model.isValue())
            return model.toRaw();

        return this;
    }

    @Override
    @Nullable
    public <T> T deserialize(Class<T> type) throws TransformException {
        if (transformer == null)
            return null;
        return transformer.transformTo(getModel(), type);
    }

    /**
     * Elements come from iterator(), so a map node gives its entry values with the keys dropped.
     */
    public <T> List<T> deserializeList(Class<T> elemType) throws TransformException {
        if (transformer == null)
            return null;
        List<T> list = new ArrayList<T>(size());
        for (SNode node : this) {
            list.add(node.deserialize(elemType));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public <T> T deserialize(@NotNull T def) throws TransformException {
        T result = (T) deserialize(def.getClass());
        if (result == null)
            result = def;
        return result;
    }

    @SuppressWarnings("unchecked")
    public Object[] deserialize(Class[] types) throws TransformException {

        // An empty types array returns before the list check. Otherwise element i is converted to
        // types[i], and a length mismatch fails the assertion before any element is converted.
        if (types.length == 0) {
            return new Object[0];
        }

        if (!(getModel() instanceof SModelList)) {
            throw new TransformException("Model is not a list");
        }

        SModelList listModel = (SModelList) getModel();
        AssertUtil.assertEquals(listModel.size(), types.length, "Class array length");

        Object[] objs = new Object[listModel.size()];

        Iterator<SModel> elementIt = listModel.iterator();

        for (int i = 0; i < objs.length; i++) {
            SModel element = elementIt.next();
            Object obj = transformer.transformTo(element, types[i]);
            objs[i] = obj;
        }

        return objs;
    }

    @Override
    public boolean isNull() {
        return model == null || model.isNull();
    }

    /**
     * True only when this node is a map, the key exists, and its model is not null.
     */
    public boolean hasValue(String key) {
        SNode value = get(key);
        return isNotNull(value);
    }

    @NotNull
    public SNode get(String key) {
        // Each call builds a new wrapper around the child model; a node that is not a map gives
        // the shared NULL.
        if (getModel() instanceof SModelMap) {
            SModel child = ((SModelMap) getModel()).get(key);
            return new SNode(transformer, child);
        }
        return NULL;
    }

    public SNode get(SMapping mapping) {
        return get(mapping.getName());
    }

    public SNode remove(SMapping mapping) {
        return remove(mapping.getName());
    }

    public SNode remove(String key) {
        // Removal is possible only on map models; other nodes return NULL and remain unchanged.
        if (getModel() instanceof SModelMap) {
            SModel child = ((SModelMap) getModel()).remove(key);
            return new SNode(transformer, child);
        }
        return NULL;
    }

    /**
     * The lookup and conversion are left to the mapping, which receives this node and its
     * Transformer.
     */
    public <T> T get(SMapping mapping, Class<T> type) throws TransformException {
        return mapping.get(transformer, this, type);
    }

    @NotNull
    public SNode get(int pos) {
        // Negative positions count from the end, using size(): -1 on a three-item list becomes 2.
        // On a plain value size() is 1, so both 0 and -1 return that value.
        if (pos < 0)
            pos = size() + pos;

        // Maps have no index order here and always give NULL.
        if (getModel() instanceof SModelMap) {
            return NULL;
        }

        if (getModel() instanceof SModelList) {
            SModelList listModel = (SModelList) getModel();
            if (pos < 0 || pos >= listModel.size()) {
                return NULL;
            }
            SModel childModel = ((SModelList) getModel()).get(pos);
            return new SNode(transformer, childModel);
        }

        if (pos == 0) {
            return new SNode(transformer, model);
        }

        return NULL;

    }

    public SNode first() {
        return get(0);
    }

    @Override
    @NotNull
    public Iterator<SNode> iterator() {

        Iterator<SModel> modelIt;

        // Map nodes iterate their entry values, list nodes their elements, and a non-null value
        // itself. Each model is wrapped by SNodeBuilder.wrapModel, which throws for a model that
        // is neither list, map nor value.
        if (getModel() instanceof SModelMap) {
            Iterator<SModelMap.Entry> entryIt = ((SModelMap) getModel()).entries().iterator();

            modelIt = new IteratorAdaptor<SModelMap.Entry, SModel>(entryIt) {
                @Override
                public SModel fromSource(SModelMap.Entry source) {
                    return source.getModel();
                }
            };
        } else if (getModel() instanceof SModelList) {
            modelIt = ((SModelList) getModel()).iterator();
        } else {
            if (!isNull())
                modelIt = new ValueIterator<SModel>(getModel());
            else
                modelIt = new ValueIterator<SModel>(null);
        }

        Iterator<SNode> nodeIt = new IteratorAdaptor<SModel, SNode>(modelIt) {
            @Override
            public SNode fromSource(SModel model) {
                return SNodeBuilder.wrapModel(SNode.this.transformer, model);
            }
        };
        return nodeIt;
    }

    public boolean isValue() {
        return model != null && !model.isNull() && model.isValue();
    }

    public boolean isCollection() {
        return getModel() instanceof SModelContainer;
    }

    public boolean isList() {
        return getModel() instanceof SModelList;
    }

    public boolean isMap() {
        return getModel() instanceof SModelMap;
    }

    @Override
    public int hashCode() {
        // hashCode and equals use only the model, so two nodes with different Transformers but
        // equal models are equal.
        return getModel().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof SNode))
            return false;
        SNode node = (SNode) obj;

        return getModel().equals(node.getModel());
    }

    @Override
    public String toString() {
        return getModel().toString();
    }
}
