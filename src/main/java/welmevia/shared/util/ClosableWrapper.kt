/*
 * Pairs a value with a close callback, exposing both through ClosableRef.
 */
package welmevia.shared.util

import welmevia.shared.collection.ClosableRef

class ClosableWrapper<T>(val instance: T, private val onClose: () -> Unit) : ClosableRef<T> {
    override fun get(): T = instance
    override fun close() { onClose() }
}
