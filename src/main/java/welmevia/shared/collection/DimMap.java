/*
 * Indexes elements under a path of keys, one key per level, in a tree of Nodes. Child lookup at
 * each level comes from a Data created by that level's DataFactory. put adds an element to every
 * node along its key path, root included, so a node holds everything stored at or beneath it.
 * getFirst follows one node per key and returns the earliest element there, while getAll follows
 * every node a Data returns and unions their elements. Levels with no factory get Data.NULL, which
 * ends the tree.
 */
package welmevia.shared.collection;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A possible implementation of a N Dimensional Map
 *
 * A DimMap<X> is a tree structure holding Data<K> objects, one Data per dimension from depth 0 to N-1.
 *
 * Each dimension's Data maps a look up key to a Node.
 * Data is the basic unit that stores all the data.
 *
 * The Node is what Data maps keys to. Each Node contains a List of elements (objects put into the DimMap) and
 * the Data for the next dimension down.
 */
@SuppressWarnings("UnusedDeclaration")
public class DimMap<T> {
    /**
     * One factory per level: factories[0] builds the root's Data, and factories[d] builds the Data
     * of nodes reached after d keys.
     */
    private final DataFactory[] factories;
    private final Node root;

    public DimMap(DataFactory... factories) {
        this.factories = factories;
        // At least one factory is required; an empty array fails here with
        // ArrayIndexOutOfBoundsException.
        root = new Node(null, "[ROOT]", factories[0].newData());
    }

    @SuppressWarnings("UnusedDeclaration")
    @SafeVarargs
    public DimMap(Class<? extends Data>... dataClasses) {
        // Each class becomes a factory that creates a fresh instance by reflection for every new
        // node.
        this(toFactories(dataClasses));
    }

    /**
     * Returns null when a level's Data finds no node for a key, or when the node reached holds
     * nothing. With no keys it returns the first element ever put.
     */
    public T getFirst(Object... keys) {
        return (T)root.getFirst(keys);
    }

    @SuppressWarnings({"UnusedDeclaration", "unchecked"})
    public Collection<T> getAll(Object... keys) {
        return (Collection<T>) root.getAll(keys);
    }

    /**
     * With two factories, put(x, "a", 1) stores x in the root, in node "a" and in that node's
     * child 1, whose Data is Data.NULL. A third key would reach putIfAbsent on Data.NULL and throw
     * UnsupportedOperationException.
     */
    public void put(T element, Object... keys) {
        root.put(factories, keys, element);
    }

    public boolean isEmpty() {
        return root.isEmpty();
    }

    public int size() {
        // Every put adds to the root, so this is the number of puts, counting repeats of the same
        // element.
        return root.size();
    }

    public Set<?> getKeys() {
        // Returns only the first-level keys held by the root's Data.
        return root.getDataKeys();
    }

    public String toStringDebug() {
        return root.toStringDebug();
    }

    public interface DataFactory<K> {
        /**
         * Used for levels beyond the configured factories; the Data it returns holds no children.
         */
        DataFactory NULL = new DataFactory() {
            @Override
            public Data newData() {
                return Data.NULL;
            }
        };

        Data<K> newData();
    }

    /**
     * Data is the basic storage FOR NODE objects.
     *
     * The Default method is a simple map.
     *
     * @param <T>
     */
    public interface Data<T> {
        /**
         * Lookups find nothing here: getAll and both views are empty. getFirst, however, throws
         * NullPointerException, so getFirst with more keys than factories fails, and putIfAbsent
         * throws as well.
         */
        Data NULL = new Data() {
            @Override
            public Node getFirst(Object key) {
                throw new NullPointerException();
            }

            @Override
            public List<Node> getAll(Object key) {
                return Collections.emptyList();
            }

            @Override
            public List putIfAbsent(Object key, NodeFactory factory) {
                throw new UnsupportedOperationException("Null Data Node");
            }

            @Override
            public Set getKeys() {
                return Collections.emptySet();
            }

            @Override
            public Collection getNodes() {
                return Collections.emptySet();
            }
        };

        Node getFirst(T key);

        List<Node> getAll(T key);

        /**
         * Returns a list so that one key may map to several nodes; put descends into every node
         * returned.
         */
        List<Node> putIfAbsent(T key, NodeFactory factory);

        Set<T> getKeys();

        Collection<Node> getNodes();
    }

    /**
     * Binds the node being filled to the DataFactory for the level below, so a Data can create
     * child nodes with the right parent and storage without knowing its depth.
     */
    public static class NodeFactory {
        private final Node parent;
        private final DataFactory factory;

        public NodeFactory(Node parent, DataFactory factory) {
            this.parent = parent;
            this.factory = factory;
        }

        public DimMap.Node newNode(Object key) {
            return new DimMap.Node(parent, key, factory.newData());
        }

        public Node getParent() {
            return parent;
        }

        public Object getParentKey() {
            return parent != null ? parent.getKey() : null;
        }
    }

    public static class Node {
        private final Node parent;
        private final Object key;
        private final Data data;
        /**
         * A synchronized list kept in insertion order, so getFirst yields the earliest element put
         * through this node.
         */
        private final List<Object> elementList = Collections.synchronizedList(new LinkedList<Object>());

        private Node(Node parent, Object key, Data data) {
            this.parent = parent;
            this.key = key;
            this.data = data;
        }

        public Node getParent() {
            return parent;
        }

        public Object getParentKey() {
            return parent != null ? parent.getKey() : null;
        }

        public Object getKey() {
            return key;
        }

        public Set<?> getDataKeys() {
            return data.getKeys();
        }

        public boolean isEmpty() {
            return elementList.isEmpty();
        }

        public Object getFirst() {
            if (isEmpty()) {
                return null;
            }

            return elementList.get(0);
        }

        public List<Object> getAll() {
            // A read-only live view, so later puts through this node show up in it.
            return Collections.unmodifiableList(elementList);
        }

        public int size() {
            return elementList.size();
        }

        private void put(DataFactory[] factories, Object[] keys, Object element) {
            put(factories, keys, element, 0);
        }

        /**
         * The element is stored before descending, so each node on the path keeps it even if a
         * deeper level throws. Recursion stops once depth reaches the number of keys.
         */
        private void put(DataFactory[] factories, Object[] keys, Object element, int depth) {
            // Add the element
            elementList.add(element);

            if (depth < keys.length) {
                Object key = keys[depth];

                // Determine the NodeFactory to use
                DataFactory dataFactory = DataFactory.NULL;

                // The child created here sits at depth + 1, so it takes that level's factory, or
                // Data.NULL past the last one.
                if (depth + 1 < factories.length) {
                    dataFactory = factories[depth + 1];
                }

                NodeFactory nodeFactory = new NodeFactory(this, dataFactory);

                // Get or create the next node down
                List<DimMap.Node> nextNodes = data.putIfAbsent(key, nodeFactory);

                // Pass to the next node down in the hierarchy
                for (Node nextNode : nextNodes) {
                    nextNode.put(factories, keys, element, depth + 1);
                }
            }
        }

        /**
         * Follows only the first node per key, unlike buildNodeList, and returns null as soon as a
         * Data has no node for the key.
         */
        private Node getLastNode(Object[] keys, int depth) {
            if (depth == keys.length) {
                return this;
            }

            Object key = keys[depth];

            Node next = data.getFirst(key);

            if (next != null) {
                return next.getLastNode(keys, depth + 1);
            }

            return null;
        }

        /**
         * Collects, depth first, every node reached by following all matches for each key; a key
         * with no match contributes nothing.
         */
        private void buildNodeList(Object[] keys, int depth, List<Node> nodes) {
            if (depth == keys.length) {
                nodes.add(this);
            } else {
                Object key = keys[depth];

                List<Node> matchedList = data.getAll(key);

                for (Node matched: matchedList) {
                    matched.buildNodeList(keys, depth + 1, nodes);
                }
            }
        }

        private Object getFirst(Object[] keys) {
            Node last = getLastNode(keys, 0);

            if (last == null) {
                return null;
            }

            return last.getFirst();
        }

        private Collection<Object> getAll(Object[] keys) {
            List<Node> nodeList = new LinkedList<Node>();

            buildNodeList(keys, 0, nodeList);

            // The HashSet removes elements reached through several nodes, but it loses put order.
            Set<Object> elementSet = new HashSet<Object>();

            for (Node node : nodeList) {
                elementSet.addAll(node.getAll());
            }

            return elementSet;
        }

        private String toStringDebug() {
            StringBuilder builder = new StringBuilder();

            buildStringDebug(builder, 1);

            return builder.toString();
        }

        /**
         * Each level indents two more spaces, starting at two for the root, and shows the node key
         * followed by its elements.
         */
        private void buildStringDebug(StringBuilder builder, int depth) {
            String indent = StringUtil.repeat("  ", depth);
            builder.append(indent).append(key).append(":").append(elementList).append("\n");

            Collection<Node> nodes = data.getNodes();

            for (Node node : nodes) {
                node.buildStringDebug(builder, depth + 1);
            }

        }

        @Override
        public String toString() {
            return toStringDebug();
        }
    }

    @SuppressWarnings("unchecked")
    private static DataFactory[] toFactories(Class<? extends Data>... dataClasses) {
        DataFactory[] factories = new DataFactory[dataClasses.length];

        for (int i = 0; i < dataClasses.length ; i++) {
            factories[i] = factoryForClass(dataClasses[i]);
        }

        return factories;
    }

    public static DataFactory factoryForClass(final Class<? extends Data> dataType) {
        return new DataFactory() {
            @Override
            public Data newData() {
                return ReflectUtil.newInstance(dataType);
            }
        };
    }

    /**
     * One node per key on a HashMap. putIfAbsent builds a candidate node on every call and
     * returns, as a one-element list, whatever CollectionUtil.putIfAbsent yields for the key.
     */
    public static class HashMapData<K> implements Data<K> {
        private final Map<K, Node> data = new HashMap<K, Node>();

        public Node getFirst(K key) {
            return data.get(key);
        }

        @SuppressWarnings("UnusedDeclaration")
        public List<Node> getAll(K key) {
            return CollectionUtil.singletonList(getFirst(key));
        }

        public List<Node> putIfAbsent(K key, NodeFactory factory) {
            Node node = factory.newNode(key);
            node = CollectionUtil.putIfAbsent(data, key, node);
            return Collections.singletonList(node);
        }

        public Set<K> getKeys() {
            return data.keySet();
        }

        public Collection<Node> getNodes() {
            return data.values();
        }
    }

    /**
     * Same as HashMapData, but backed by a ConcurrentHashMap.
     */
    public static class ConcurrentHashMapData<K> implements Data<K> {
        private final ConcurrentMap<K, Node> data = new ConcurrentHashMap<K, Node>();

        public Node getFirst(K key) {
            return data.get(key);
        }

        @SuppressWarnings("UnusedDeclaration")
        public List<Node> getAll(K key) {
            return CollectionUtil.singletonList(getFirst(key));
        }

        public List<Node> putIfAbsent(K key, NodeFactory factory) {
            Node node = factory.newNode(key);
            node = CollectionUtil.putIfAbsent(data, key, node);
            return Collections.singletonList(node);
        }

        public Set<K> getKeys() {
            return data.keySet();
        }

        public Collection<Node> getNodes() {
            return data.values();
        }
    }
}
