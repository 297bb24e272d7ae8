package welmevia.shared.collection

import java.util.NoSuchElementException

// Fetches the next batch from fn whenever the current one is used up
class LoadingIterator<T>(private val fn: () -> List<T>?): Iterator<T> {
    /**
     * The first batch is fetched at construction.
     */
    private var itr: Iterator<T>? = fn()?.iterator()
    override fun hasNext(): Boolean = itr?.hasNext() ?: false

    override fun next(): T {
        val iterator = itr ?: throw NoSuchElementException()
        val item = iterator.next()
        // Fetches the next batch as soon as the current one runs out. A null or empty batch ends
        // iteration.
        if (!iterator.hasNext()) {
            itr = fn()?.iterator()
        }
        return item
    }
}
