/*
 * Counts per key in a concurrent map of CounterValue holders, capped at 2000 distinct keys.
 * Iteration yields every holder sorted by the string form of its key, and toString prints one
 * "key: count" line per holder.
 */
package welmevia.shared.collection

import java.util.concurrent.ConcurrentHashMap

class Counter : Iterable<CounterValue> {
   private val maxKeys = 2000
   val data: ConcurrentHashMap<Any, CounterValue> = ConcurrentHashMap(10)
   val tooManyKeysCounter = CounterValue("[Too Many Keys]")

   operator fun get(key: Any): CounterValue {
      val counter = data[key]
      if (counter != null) return counter

      // Once maxKeys distinct keys exist, new keys share the overflow counter
      if (data.size >= maxKeys) return tooManyKeysCounter

      return data.computeIfAbsent(key) { CounterValue(key) }
   }

   fun increment(key: Any) = get(key).increment()

   fun decrement(key: Any) = get(key).decrement()

   override fun iterator(): Iterator<CounterValue> {
      // The overflow holder is listed only while its count is non-zero, so decrementing it back to
      // zero hides it again.
      return (data.values + if (tooManyKeysCounter.get() == 0) emptyList()
                             else listOf(tooManyKeysCounter))
         .sortedBy { it.key.toString() }
         .iterator()
   }

   override fun toString() = joinToString("\n") { "${it.key}: ${it.get()}" }
}
