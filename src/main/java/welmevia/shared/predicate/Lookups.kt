/*
 * Adds cache() to any SingleLookup, wrapping it in a CachedLookup with a default limit of 2000.
 */
package welmevia.shared.predicate

fun <K,E> SingleLookup<K,E>.cache(limit: Int = 2000): CachedLookup<K,E> {
    return CachedLookup(limit, this)
}
