package welmevia.shared.collection

/**
 * A Page that filters out all items that are null
 */
class PageSkipNull<T>(val page: Page<T>) : Page<T> {
    /**
     * Still counts the removed nulls, so it can exceed the items returned.
     */
    override fun getHitCount(): Int = page.hitCount

    @Throws(Exception::class)
    override fun moveNext(): Boolean {
        return page.moveNext()
    }

    override fun getList(): List<T> = page.list.filterNotNull()
}
