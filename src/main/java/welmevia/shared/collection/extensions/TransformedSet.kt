/*
 * Keeps a mutable set of elements in a map keyed by a value derived from each element, so two
 * elements with the same key count as one. Membership, removal and retention all look up the key,
 * while iteration walks the stored values. The companion builds instances on a HashMap or a
 * TreeMap.
 */
package welmevia.shared.collection.extensions

import java.util.HashMap
import java.util.TreeMap

/**
 * The key function must give the same key for the same element each time it is called, or lookups
 * and removals will miss entries already stored.
 */
class TransformedSet<K : Any, T : Any>(val data: MutableMap<K, T>, val toKey: (T) -> K) : MutableSet<T> {

    override fun contains(element: T): Boolean {
        return data.containsKey(toKey(element))
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        return data.keys.containsAll(elements.map { toKey(it) })
    }

    override val size: Int
        get() {
            return data.size
        }

    override fun isEmpty(): Boolean {
        return data.isEmpty();
    }

    override fun add(element: T): Boolean {
        // An element whose key is already present replaces the stored element, yet this returns
        // false, so the set still reports no growth.
        return data.put(toKey(element), element) == null;
    }

    // true when at least one element was newly added
    override fun addAll(elements: Collection<T>): Boolean {
        // count visits every element without stopping early, so each one is added even after the
        // first success.
        return elements.count { add(it) } > 0
    }

    override fun clear() {
        data.clear()
    }

    override fun iterator(): MutableIterator<T> {
        // Removing through this iterator deletes the matching map entry.
        return data.values.iterator()
    }

    override fun remove(element: T): Boolean {
        return data.keys.remove(toKey(element))
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        return data.keys.removeAll(elements.map { toKey(it) })
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        return data.keys.retainAll(elements.map { toKey(it) })
    }

    companion object {
        @JvmStatic
        fun <T : Any, K : Any> hash(toKey: Function1<T, K>): MutableSet<T> {
            return TransformedSet<K, T>(HashMap(), toKey)
        }

        @JvmStatic
        fun <T : Any, K : Any> hash(size: Int, toKey: (T) -> K): MutableSet<T> {
            return TransformedSet<K, T>(HashMap(size), toKey)
        }

        @JvmStatic
        fun <T : Any, K : Any> tree(toKey: Function1<T, K>): MutableSet<T> {
            // TreeMap orders entries by K's natural ordering, so keys that are not Comparable fail
            // on the first insert.
            return TransformedSet<K, T>(TreeMap(), toKey)
        }
    }


}
