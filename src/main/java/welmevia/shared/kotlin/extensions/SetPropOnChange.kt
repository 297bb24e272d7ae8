/*
 * Property delegate that sets a Boolean property on its owner to true whenever the stored non-null
 * value actually changes; assigning null restores the initial value.
 */
package welmevia.shared.kotlin.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

class SetPropOnChange<K : Any, T : Any>(val init: T, val prop: KMutableProperty1<K, Boolean>) : ReadWriteProperty<Any?, T?> {
    private var value: T = init
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Null resets to the initial value
        val inputValue = value ?: init
        // Only a real change raises the flag, and this delegate never sets it back to false.
        if (this.value != inputValue) {
            @Suppress("UNCHECKED_CAST")
            prop.set(thisRef as K, true)
        }
        this.value = inputValue
    }
}
