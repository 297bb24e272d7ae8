package welmevia.shared.collection

import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Value
import welmevia.shared.util.SString

/**
 * A request for a part or a subset of results. Use offset, limit
 *
 */
@Value(separator = "/")
class PagerRequest(
    @Value
    val offset: Int,
    @Value
    var limit: Int) {

    val pageSize: Int
        get() = this.limit

    val pageNo: Int
        get() = if (offset == 0 || pageSize == 0) 1 else offset / pageSize + 1

    /**
     * Offset 20, limit 10 gives offset 30, limit 10.
     */
    fun next(): PagerRequest = PagerRequest(offset + limit, limit)

    /**
     * Get the limit or a max limit
     * @param max
     */
    fun getLimitOrMax(max: Int): Int {
        // Zero, negative or too-large limits fall back to max: limit 0 with max 100 gives 100.
        return if (limit >= 1 && limit <= max) limit else max
    }

    /**
     * Get the limit or a max and set the limit
     * @param max
     */
    fun getLimitOrMaxAndSet(max: Int): Int {
        // Stores the bounded limit, so pageSize and next use it afterwards.
        limit = if (limit >= 1 && limit <= max) limit else max
        return this.limit
    }

    override fun toString(): String {
        // %,d adds grouping separators for the default locale.
        return String.format("PagerRequest(>%,d <%,d)", offset, limit)
    }

    companion object {

        /**
         * Return the first PagerRequest with this limit
         */
        fun forLimit(limit: Int): PagerRequest {
            return PagerRequest(0, limit)
        }

        /**
         * Return a request that skips to page no, with this size
         * @param pageNo A page that starts a 1
         * @param pageSize The number of records for each page
         */
        fun forPage(pageNo: Int, pageSize: Int): PagerRequest {
            // Page 3 of size 10 gives offset 20; page 0 would give a negative offset.
            val offset = (pageNo - 1) * pageSize
            return PagerRequest(offset, pageSize)
        }

        /**
         * Return a pager request that skips offset records but includes max
         * number of records in result
         */
        @JvmStatic
        fun forOffset(offset: Int, limit: Int): PagerRequest {
            return PagerRequest(offset, limit)
        }

        /**
         * Return a pager for a page no or offset.
         */
        fun forOffsetOrPageNo(offset: Int, pageNo: Int, limit: Int): PagerRequest {
            // A positive page number wins over any offset given.
            return if (pageNo > 0) forPage(pageNo, limit) else forOffset(offset, limit)
        }

        /**
         * Create a pager request from a tree.
         *
         * Valid offset is string key `offset`
         * Valid limit is string key `limit`
         * Valid page number is int key `page`
         *
         * If `page` is positive then offset is set based on that value
         * else offset is set to the value of `offset`
         * If `limit` exists then limit is set to that value
         */
        @JvmStatic
        @Throws(TransformException::class)
        fun fromSMap(params: SMap): PagerRequest {
            // 0 is passed as the fallback for each value; page is read as Int, the others as
            // String.
            val offset = SString.wrap(params.get("offset", String::class.java)).toInt(0)
            val limit = SString.wrap(params.get("limit", String::class.java)).toInt(0)
            val pageNo = SString.wrap(params.get("page", Int::class.java)).toInt(0)
            return forOffsetOrPageNo(offset, pageNo, limit)
        }

    }
}
