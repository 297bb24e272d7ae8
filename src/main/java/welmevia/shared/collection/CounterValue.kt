/*
 * Wraps an AtomicInteger count starting at zero, tagged with the key it counts.
 */
package welmevia.shared.collection

import java.util.concurrent.atomic.AtomicInteger

class CounterValue(val key: Any) {
   private val data = AtomicInteger(0)

   fun increment() = data.incrementAndGet()

   fun decrement() = data.decrementAndGet()

   fun get() = data.get()
}
