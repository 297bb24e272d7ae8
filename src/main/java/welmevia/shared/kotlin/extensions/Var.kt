/*
 * Writable form of Val that redeclares value as a mutable property.
 */
package welmevia.shared.kotlin.extensions

interface Var<T> : Val<T> {
    override var value: T
}
