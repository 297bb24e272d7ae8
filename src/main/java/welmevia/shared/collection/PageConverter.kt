package welmevia.shared.collection

/**
 * Converts records of type T to values of type R from another source page
 */
class PageConverter<T, R>(
        val sourcePage: Page<T>,
        val tr: (T) -> R
): Page<R> {
    /**
     * The source count is reported unchanged by conversion.
     */
    override fun getHitCount(): Int = sourcePage.hitCount

    @Throws(Exception::class)
    override fun moveNext(): Boolean {
        return sourcePage.moveNext()
    }

    /**
     * tr runs again for every item on each call; results are not kept.
     */
    override fun getList(): List<R> = sourcePage.list.map(tr)
}
