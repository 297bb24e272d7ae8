/*
 * Backs a Kotlin property with an AtomicInteger through `by`: reading calls get and writing calls
 * set.
 */
package welmevia.shared.concurrent.extensions

import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KProperty

class AtomicIntegerDelegate(val atomic: AtomicInteger) {

    operator fun getValue(obj: Any, prop: KProperty<*>) = atomic.get()

    operator fun setValue(obj: Any, prop: KProperty<*>, value: Int) = atomic.set(value)
}
