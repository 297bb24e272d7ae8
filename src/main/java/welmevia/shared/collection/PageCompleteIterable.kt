package welmevia.shared.collection

/**
 * An iterable that iterates all documents of the page and subsequent pages
 */
class PageCompleteIterable<T>(val page: Page<T>):Iterable<T> {
    /**
     * Each iterator advances the shared page, so iterating again resumes from the page reached.
     */
    override fun iterator(): Iterator<T> {
        return PageCompleteIterator(page)
    }
}
