package welmevia.shared.collection

/**
 * Methods for manipulating and for constructing pages
 */
object Pages {
    /**
     * Has no items and no hits and never advances.
     */
    class Empty<T> : Page<T> {
        override fun getHitCount(): Int = 0

        override fun moveNext(): Boolean {
            return false
        }

        override fun getList(): List<T> = emptyList()

    }

    /**
     * Shared by every element type; the cast in emptyPage holds only because this page never
     * yields an item.
     */
    var EMPTY: Page<Any> = Empty<Any>()

    /**
     * Return an empty page of elements
     *
     * The empty page is a flyweight that is shared
     */
    @JvmStatic
    fun <T> emptyPage(): Page<T> {
        return EMPTY as Page<T>
    }

    /**
     * Return an page with a single item
     *
     * @param item
     */
    @JvmStatic
    fun <T> singleton(item: T?): Page<T> {
        // A null item gives the empty page, not a page holding null.
        return if (item == null) emptyPage() else PageOfList(listOf(item))
    }

    class PageOfList<T>
    /**
     * Constructor
     *
     * @param list
     */
    (private val list: List<T>) : Page<T> {

        /**
         * A single page: the hit count is just the list size and moveNext is always false.
         */
        override fun getHitCount(): Int = list.size

        override fun moveNext(): Boolean {
            return false
        }

        override fun getList(): List<T> {
            return list
        }

    }

    @JvmStatic
    fun <T> forList(items: List<T>): Page<T> {
        return PageOfList(items)
    }

    @JvmStatic
    fun <T> forItems(vararg items: T): Page<T> {
        return PageOfList(listOf(*items))
    }

    @JvmStatic
    fun <T> all(page: Page<T>): Iterable<T> {
        return PageCompleteIterable(page)
    }

    @JvmStatic
    fun <T> allList(page: Page<T>): ArrayList<T> {
        // Drains every following page into a new list.
        return PageCompleteIterable(page).toCollection(arrayListOf())
    }

    /**
     *
     * Wrap this page but with another list
     *
     * @param page The source/master page
     * @param list The list to wrap this page
     * @param <T>
     * @return A new page with a different list and same paging information
     */
    @JvmStatic
    fun <T> wrap(page: Page<T>, list: List<T>): Page<T> {
        return PageWrapper(page, list)
    }


    /**
     * Return a new page that represents one followed by the other
     *
     * @param first
     * @param second
     */
    @JvmStatic
    fun <T> combine(first: Page<T>, second: Page<T>):Page<T>{
        return CompositePage(first, second)
    }

    /**
     * Count and paging come from page, but the list is fixed, so after moveNext getList still
     * returns the same list.
     */
    class PageWrapper<T>(private val page: Page<T>, private val list: List<T>) : Page<T> {

        override fun getHitCount(): Int {
            return page.hitCount
        }

        @Throws(Exception::class)
        override fun moveNext(): Boolean {
            return page.moveNext()
        }

        override fun getList(): List<T> {
            return list
        }
    }
}
