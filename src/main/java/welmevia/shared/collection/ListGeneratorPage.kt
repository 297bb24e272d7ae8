/*
 * Pages through lists produced by nextList. moveNext reports false once an empty list comes back,
 * and getList stays empty until moveNext runs.
 */
package welmevia.shared.collection

import java.util.Collections

abstract class ListGeneratorPage<T>: Page<T> {

    private var list: List<T> = Collections.emptyList()
    override fun getList(): List<T> = list
    override fun moveNext(): Boolean {
        list = nextList()
        return !list.isEmpty()
    }

    abstract fun nextList(): List<T>
    override fun getHitCount(): Int = 1
}
