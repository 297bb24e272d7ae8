/*
 * Wraps a SingleLookup so that each key's result is kept in a size-limited map and reused.
 */
package welmevia.shared.predicate

import welmevia.shared.collection.Maps

class CachedLookup<K,E>(val limit: Int, val lookup: SingleLookup<K,E>): SingleLookup<K, E> {

    val cache: HashMap<K, E> = Maps.sizeLimitedMap<K,E>(limit)

    override fun lookup(key: K): E {
        // getOrPut calls the wrapped lookup only on a miss; a null result is treated as a miss and
        // is looked up again.
        return cache.getOrPut(key) { lookup.lookup(key) }
    }

}
