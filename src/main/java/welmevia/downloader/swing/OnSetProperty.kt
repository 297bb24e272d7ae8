/*
 * A delegated property that runs setF with each new value and then stores it; reading before any
 * assignment fails on the non-null assertion.
 */
package welmevia.downloader.swing

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class OnSetProperty<T>(val setF: (T) -> Unit) : ReadWriteProperty<Any?, T> {
    var _value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return _value!!
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // setF runs first, so if it throws, the stored value stays unchanged.
        setF(value)
        _value = value
    }

}
