/*
 * Read-only holder with a single value, the base of Var and ObservableVal.
 */
package welmevia.shared.kotlin.extensions

interface Val<T> {
    val value: T
}
