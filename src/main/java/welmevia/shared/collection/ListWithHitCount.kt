/*
 * Delegates all list calls to inner and adds a hit count. The default -1 means none, so
 * hasHitCount is true from 0 upward.
 */
package welmevia.shared.collection

open class ListWithHitCount<T> constructor(
    inner: MutableList<T>,
    val hitCount: Int = -1
) : MutableList<T> by inner {
    companion object {

        @JvmStatic
        fun <T> withoutHitCount(list: MutableList<T>): ListWithHitCount<T> =
            ListWithHitCount(list)
    }
    @get:JvmName("hasHitCount")
    val hasHitCount: Boolean
        get() = hitCount > -1
}
