package welmevia.shared.node;

import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A wrapped node of type SModelList
 *
 * @see SNode
 */
public class SNodeList extends SNode implements Iterable<SNode> {

    /**
     * The SModel containing the list data for this node
     */
    private final SModelList model;

    /**
     * Create an new empty Node
     *
     * @param transformer the transformer context for this Node
     */
    public SNodeList(Transformer transformer) {
        // Starts with a fresh, empty list model owned by this node.
        this(transformer, new SModelList());
    }

    /**
     * Create a new node wrapping the given model
     *
     * @param transformer the transformer context for this Node
     * @param model the model to wrap
     */
    public SNodeList(Transformer transformer, SModelList model) {
        super(transformer, model);
        // Keeps a typed reference so getModel can return SModelList without a cast; it is the same
        // object passed to super.
        this.model = model;
    }

    /**
     * Get the underlying model for this node
     *
     * @return the SModel
     */
    @Override
    public SModelList getModel() {
        return model;
    }

    /**
     * Add an SModel to the list
     *
     * @param values any values compatible with the transformer the will be
     * transformed to SModel.
     * @return this node
     * @throws TransformException if a type of value is passed that has no
     * transformer
     */
    @Override
    public SNodeList add(Object... values) throws TransformException {
        // An empty argument list adds nothing and still returns this node.
        for (Object value : values) {
            // A Map is stored as a nested map model, with its entries converted one by one, rather
            // than being handed to the transformer as a whole.
            if (value instanceof Map) {
                addMap().putAll((Map) value);
            } else {
                // If this throws, values earlier in the same call have already been added, so the
                // list can be left partly filled.
                SModel t = transformer.transformTo(value, SModel.class);
                model.add(t);
            }
        }
        return this;
    }

    /**
     * Each element goes through add on its own, so a Map element becomes a nested map. A failure
     * leaves the earlier elements in place.
     */
    public SNodeList addAll(Iterable<?> list) throws TransformException {
        for (Object o : list) {
            add(o);
        }
        return this;
    }

    /**
     * Add an empty List SModel to this list and return a node wrapping it
     *
     * @return a node wrapping the List added to this list
     */
    public SNodeList addList() {
        // The child's model is added by reference, so writes through the returned node show up in
        // this list.
        SNodeList subList = new SNodeList(transformer);
        model.add(subList.getModel());
        return subList;
    }

    /**
     * Add an empty Map SModel to this list and return a node wrapping it
     *
     * @return a node wrapping the Map added to this list
     */
    public SNodeMap addMap() {
        SNodeMap map = new SNodeMap(transformer);
        model.add(map.getModel());
        return map;
    }

    @Override
    public <T> List<T> deserializeList(Class<T> type) throws TransformException {
        // Sized to the current element count. Each element is deserialized on its own, in list
        // order.
        List<T> list = new ArrayList(size());

        for (SNode node : this) {
            list.add(node.deserialize(type));
        }

        return list;
    }


    /**
     * Get the raw value of type T from this list.
     *
     * @param <T>  The type to retrieve.
     * @param pos  The position of the SModel to retrieve.
     * @param type The type of the class to transform to.
     * @return The object at position pos.
     * @throws TransformException if there is no transformer configured to
     *                                transform the SModel type.
     */
    public <T> T get(int pos, Class<T> type) throws TransformException {
        SModel i = model.get(pos);
        return transformer.transformTo(i, type);
    }

    /**
     * Get a SNodeList wrapping the model at the given position.
     *
     * @param pos The position of the model to wrap.
     * @return SNodeList The node wrapping the List SModel at position.
     * @throws TransformException If the model at the pos position is not a
     *                                SModelList.
     */
    public SNodeList getList(int pos) throws TransformException {
        SModel l = model.get(pos);
        if (!(l instanceof SModelList)) {
            throw new TransformException("Expected Model type " + SModelList.class.getSimpleName() + " got " + l.getClass().getSimpleName());
        }
        // Each call builds a new wrapper around the same stored model, so changes through it
        // affect this list.
        return new SNodeList(transformer, (SModelList) l);
    }

    /**
     * Get the SNodeMap at the given position.
     *
     * @param pos the position of the SModelMap.
     * @return the SNodeMap at position pos
     * @throws TransformException if the model at the pos position is not a
     *                                SModelMap
     */
    public SNodeMap getMap(int pos) throws TransformException {
        SModel l = model.get(pos);
        if (!(l instanceof SModelMap)) {
            throw new TransformException("Expected Model type " + SModelMap.class.getSimpleName() + " got " + l.getClass().getSimpleName());
        }
        return new SNodeMap(transformer, (SModelMap) l);
    }


    @Override
    public int size() {
        return model.size();
    }


    @Override
    public boolean isEmpty() {
        return model.isEmpty();
    }


    @Override
    public String toString() {
        return model.toString();
    }


    @Override
    public Iterator<SNode> iterator() {
        // Elements are wrapped lazily. remove() deletes from the underlying model list.
        final Iterator<SModel> it = model.iterator();
        return new Iterator<SNode>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public SNode next() {
                // Every call creates a new wrapper, so the same element gives a different node
                // object on each pass.
                return SNodeBuilder.wrapModel(transformer, it.next());
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }
}
