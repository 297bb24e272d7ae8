/*
 * Adds the pager request to a list with a hit count. map converts the elements and keeps hitCount
 * and pager.
 */
package welmevia.shared.collection

import welmevia.shared.collection.extensions.mapMutable

class ListWithPageInfo<T> constructor(
    val list: MutableList<T>,
    hitCount: Int,
    val pager: PagerRequest,
) : ListWithHitCount<T>(list, hitCount) {
    fun <R> map(f: (T)->R): ListWithPageInfo<R> =
        ListWithPageInfo(list.mapMutable(f), hitCount, pager)
}
