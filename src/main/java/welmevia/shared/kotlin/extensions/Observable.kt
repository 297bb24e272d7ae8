/*
 * Registers callbacks that take two values; ObservableValue passes the old value, then the new
 * one.
 */
package welmevia.shared.kotlin.extensions

interface Observable<T> {
    fun onChange(f: (T, T) -> Unit)
}
