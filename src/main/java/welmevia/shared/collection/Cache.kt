/*
 * Keyed lookup that may yield null, plus a clear operation.
 */
package welmevia.shared.collection

interface Cache<K, E> {

    fun get(key:K) : E?

    fun clear()

}
