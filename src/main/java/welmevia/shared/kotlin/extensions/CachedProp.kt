/*
 * Property delegate that caches the computor's result: a read recomputes only once the timeout
 * reports lastRun has passed, and every write goes through set.
 */
package welmevia.shared.kotlin.extensions

import welmevia.shared.util.TimeDelta

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class CachedProp<T>(val timeout: TimeDelta, private val computor: () -> T) :
        ReadWriteProperty<Any, T> {
    var lastRun: Long = 0
    var lastValue: T? = null

    fun markStale() { lastRun = 0 }
    /**
     * Stamping lastRun on assignment makes the stored value count as fresh, which delays the next
     * recompute by a full timeout.
     */
    fun set(value: T): CachedProp<T> {
        lastRun = time()
        lastValue = value
        return this
    }

    fun init(value: T): CachedProp<T> = set(value)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (timeout.hasTimePassed(lastRun)) set(computor())
        return lastValue as T
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        set(value)
    }
}
