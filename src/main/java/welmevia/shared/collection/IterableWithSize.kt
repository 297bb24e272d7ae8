/*
 * An Iterable that also reports how many elements it has.
 */
package welmevia.shared.collection

interface IterableWithSize<T> : Iterable<T> {
   val size: Int
}
