/*
 * Keeps elements in a doubly linked chain of nodes together with a HashMap from key to node,
 * giving keyed lookup and removal plus ordered, positional insertion and access. Positions may be
 * negative and then count from the end. insert, remove and removeByIndex keep the map and the
 * chain in step, with removeNode unlinking a node and repairing first and last. Adding an existing
 * key links the new node and then unlinks the old one, returning the old element.
 */
package welmevia.shared.collection;

import welmevia.shared.predicate.Predicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkedHashMap2<K, E> implements Iterable<E> {

    private class Node {

        private K key;
        private E element;
        private Node prev;
        private Node next;

        public Node(K key, E element) {
            this.key = key;
            this.element = element;
        }
    }

    /**
     * Holds the keys of the linked nodes; first and last are both null when the chain is empty.
     */
    private final Map<K, Node> map;
    private Node first;
    private Node last;

    public LinkedHashMap2(int initialCapacity) {
        map = new HashMap<K, Node>(initialCapacity);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return first==null;
    }

    public E getFirst() {
        if (first==null) return null;
        return first.element;
    }

    public E getLast() {
        if (last==null) return null;
        return last.element;
    }

    public E getByIndex(int pos) {
        Node node = nodeAt(pos);
        return node.element;
    }

    public E get(K key) {
        Node node = map.get(key);
        if (node==null) return null;
        return node.element;
    }

    public Iterator<E> iterator() {
        return new NodeIterator(first);
    }

    public Map<K, E> toMap() {
        return toMap(new HashMap<K, E>(size()));
    }

    public Map<K, E> toMap(Map<K,E> map) {
        for (Node node = first; node!=null; node=node.next) {
            map.put(node.key, node.element);
        }
        return map;
    }


    public List<E> toList() {
        return toList(new ArrayList<E>(size()));
    }

    public List<E> toList(List<E> list) {
        for (Node node = first; node!=null; node=node.next) {
            list.add(node.element);
        }
        return list;
    }

    public void clear() {
        map.clear();
        first = null;
        last = null;
    }

    public E put(K key, E element) {
        // Position size() means after the last node, so put appends; for a key already present the
        // old node is unlinked, which moves that key to the end.
        return insert(size(), key, element);
    }

    public void putAll(Map<K, E> map) {
        for (Map.Entry<K,E> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public E insert(int pos, K key, E element) {
        Node adding = new Node(key, element);
        // map.put runs before nodeAt, so for a new key size() already counts it, and nodeAt then
        // yields null for a pos equal to the old size, which appends the node.
        Node old = map.put(key, adding);

        // Find node after the insertion point
        Node nodeAfter = nodeAt(pos);

        // Inserting between nodeAfter and its prev
        adding.next = nodeAfter;
        if (nodeAfter!=null) {
            // Inserting into middle of list before tailAtPostion
            adding.prev = nodeAfter.prev;
        } else {
            // Inserting at the end which mean we need to update the last object
            adding.prev = last;
        }

        // Hook prev and next up
        if (adding.prev!=null) {
            adding.prev.next = adding;
        } else {
            // It was inserted at the begining so update the first pointer
            first = adding;
        }

        if (adding.next!=null) {
            adding.next.prev = adding;
        } else {
            // It was inserted at the end so update teh last pointer
            last = adding;
        }
        // Unlinks the node the key held before, only after the new node is in place, and returns
        // its element; returns null when the key was new.
        return removeNode(old);
    }

    public E removeByIndex(int pos) {
        Node node = nodeAt(pos);
        map.remove(node.key);
        // The map entry is removed by key before unlinking, which keeps both structures in step.
        return removeNode(node);
    }

    public E remove(K key) {
        Node node = map.remove(key);
        // An absent key gives null from map.remove, and removeNode returns null for it.
        return removeNode(node);
    }

    /**
     * Maps a position to the node that would follow an insertion there: size() gives null, 0 to
     * size()-1 count from first, and -1 down to -size() count back from last, so -1 is last and -2
     * the node before it. Positions outside those bounds throw IndexOutOfBoundsException.
     */
    private Node nodeAt(int pos) {
        if (pos==size()) {
            return null;
        } else if (pos==0) {
            return first;
        } else if (pos>0) {
            if (pos>size()) throw new IndexOutOfBoundsException("size:"+size()+" requested pos:"+pos);
            Node node = first;
            for (int i=0; i<pos; i++) node = node.next;
            return node;
        } else {
            if (pos+size()<0) throw new IndexOutOfBoundsException("size:"+size()+" requested pos:"+pos);
            Node node = last;
            for (int i=-1; i>pos; i--) node = node.prev;
            return node;
        }
    }

    private class NodeIterator implements Iterator<E> {

        private Node node;
        /**
         * Decides hasNext; the default accepts any non-null cursor, which ends iteration after the
         * last node.
         */
        private Predicate<? super Node> hasMoreTest;

        private NodeIterator(Node node) {
            this(node, new Predicate<Node>() {
                @Override
                public boolean matches(Node test) {
                    return test!=null;
                }
            });
        }

        private NodeIterator(Node node, Predicate<? super Node> hasMoreTest) {
            this.node = node;
            this.hasMoreTest = hasMoreTest;
        }

        @Override
        public boolean hasNext() {
            return hasMoreTest.matches(node);
        }

        @Override
        public E next() {
            E element = node.element;
            node = node.next;
            return element;
        }

        /**
         * The element last returned by next is node.prev, or last once the cursor has passed the
         * end; its key is removed through the outer map.
         */
        @Override
        public void remove() {
            Node returned = node!=null ? node.prev : last;
            if (returned!=null) {
                LinkedHashMap2.this.remove(returned.key);
            }
        }
    }

    /**
     * Relinks the neighbours around node and moves first or last when node sat at an end; the
     * node's own links are left as they were, and the map is not touched.
     */
    private E removeNode(Node node) {
        if (node==null) return null;
        if (node.prev!=null) {
            node.prev.next = node.next;
        } else {
            first = node.next;
        }
        if (node.next!=null) {
            node.next.prev = node.prev;
        } else {
            last = node.prev;
        }
        return node.element;
    }
}
