/*
 * Nullable form of the flag-raising delegate: it starts at null, stores nulls as given, and sets
 * the owner's Boolean property to true on any unequal assignment.
 */
package welmevia.shared.kotlin.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

class SetPropOnChangeNullable<K : Any, T>(val prop: KMutableProperty1<K, Boolean>) : ReadWriteProperty<Any?, T?> {
    private var value: T? = null
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        if (this.value != value) {
            @Suppress("UNCHECKED_CAST")
            prop.set(thisRef as K, true)
        }
        this.value = value
    }
}
