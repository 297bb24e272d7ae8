/*
 * Wraps an iterable with a size supplied by the caller, and iterates the wrapped iterable
 * unchanged.
 */
package welmevia.shared.collection

class SizedIterable<T>(val iterable: Iterable<T>,
                       override val size: Int) : Iterable<T>, IterableWithSize<T> {

    override fun iterator(): Iterator<T> {
        return iterable.iterator()
    }


}
