/*
 * String delegate that trims each write and stores null for blank input, so "  a " becomes "a" and
 * "   " becomes null.
 */
package welmevia.shared.kotlin.extensions

import kotlin.reflect.KProperty

class TrimToNull {
    var value: String? = null

    operator fun getValue(thisRef: Any?, prop: KProperty<*>): String? = value
    operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: String?) {
        this.value = value?.trim()?.takeIf { it.isNotEmpty() }
    }
}
