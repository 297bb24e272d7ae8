/*
 * Keeps callbacks in registration order and calls each one once per registration on notify. add
 * and onChange do the same thing, and adding during notify breaks the fail-fast iteration.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.Observable
import java.util.LinkedList

class ObserverList<T> : Observable<T> {
    private val listeners = LinkedList<(T, T) -> Unit>()

    fun notify(last: T, current: T) {
        listeners.forEach { it(last, current) }
    }

    fun add(f: (T, T) -> Unit) {
        listeners.add(f)
    }

    override fun onChange(f: (T, T) -> Unit) {
        listeners.add(f)
    }
}
