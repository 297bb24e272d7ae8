/*
 * Walks every item of a page and then each later page, reading one item ahead so hasNext is known;
 * a null item ends iteration early.
 */
package welmevia.shared.collection

/**
 * An iterator over all documents in this and subsequent pages
 */
class PageCompleteIterator<T>(val page: Page<T>) : Iterator<T> {
    val list: List<T> = page.list
    var listIt: Iterator<T> = page.list.iterator()
    var nextValue: T? = null

    init {
        nextValue = moveToNext()
    }

    fun moveToNext(): T? {
        // Empty pages are skipped; moveNext returning false means no items remain.
        while (!listIt.hasNext()) {
            if (!page.moveNext())
                return null
            listIt = page.list.iterator()
        }
        return listIt.next()
    }

    override fun next(): T {
        val value = nextValue ?: throw IndexOutOfBoundsException()
        nextValue = moveToNext()
        return value
    }

    override fun hasNext(): Boolean {
        return nextValue != null
    }

}
