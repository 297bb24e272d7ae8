/*
 * Wraps a map so that reading a missing or null-valued key stores and returns onNull(key).
 */
package welmevia.shared.collection.extensions

class PutOnNullMap<K, E>(
    val inner: MutableMap<K, E>,
    val onNull: (K) -> E
) : MutableMap<K, E> by inner {

    override operator fun get(key: K) = inner[key] ?: onNull(key).also{ inner[key] = it }
}
