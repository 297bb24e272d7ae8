/*
 * Property delegate that accepts one assignment: a second set throws even when the first stored
 * null, and reads before any set return null.
 */
package welmevia.shared.dynamodb.dyext

import kotlin.reflect.KProperty

class NoOverwriteDelegate<T : Any> {
    private var value: T? = null
    private var isSet: Boolean = false

    operator fun get(thisRef: Any?, desc: KProperty<*>): T? = value

    operator fun set(thisRef: Any, desc: KProperty<*>, value: T?) {
        if (isSet) throw IllegalStateException("Property ${desc.name} = ${this.value} => $value, cannot overwrite")

        isSet = true
        this.value = value
    }
}
