/*
 * Property delegate built on ObservableValue: each read returns value, and each write assigns
 * through its setter, so onChange listeners fire whenever a delegated property gets an unequal
 * value.
 */
package welmevia.shared.kotlin.extensions

import kotlin.reflect.KProperty

class ObservableProperty<T>(init: T) : ObservableValue<T>(init) {
    fun get(thisRef: Any?, prop: KProperty<*>): T = value
    fun set(thisRef: Any?, prop: KProperty<*>, value: T) {
        this.value = value
    }
    operator fun getValue(thisRef: Any?, prop: KProperty<*>): T = get(thisRef, prop)
    operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T) = set(thisRef, prop, value)
}
