/*
 * Declares a copy operation returning a value of type T.
 */
package welmevia.shared.collection

interface Copyable<T> {

    fun copy() : T

}
