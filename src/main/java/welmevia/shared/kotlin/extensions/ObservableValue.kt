/*
 * Mutable holder that calls its listeners in registration order with the old and new value after
 * an assignment that changes the value. equals matches any Val whose value is equal.
 */
package welmevia.shared.kotlin.extensions

import java.util.LinkedList

open class ObservableValue<T>(init: T) : ObservableVar<T>, ObservableVal<T> {
    val listeners: MutableList<(T, T) -> Unit> = LinkedList()

    @Volatile
    override var value: T = init
        set(newValue) {
            val last = field
            // An equal assignment is ignored, so writing 5 over 5 fires nothing; listeners run on
            // the assigning thread after the field is updated.
            if (last != newValue) {
                field = newValue
                listeners.forEach { it(last, field) }
            }
        }

    override fun onChange(f: (T, T) -> Unit) {
        listeners.add(f)
    }

    override fun toString() = value.toString()
    override fun equals(other: Any?) = when (other) {
        null -> false
        is Val<*> -> value == other.value
        else -> false
    }

    override fun hashCode() = value?.hashCode() ?: 0
}
