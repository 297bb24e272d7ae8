/*
 * Holds a scan result as beans: the current page is converted and sorted once, at construction,
 * into values, which getList and iterator both return. Sorting therefore applies within that page
 * only.
 */
package welmevia.shared.dynamodb

import welmevia.shared.collection.Page
import welmevia.shared.collection.extensions.sortWith
import java.util.Comparator

class DyScanResultSet<T>(val context: DyContext, val table: DyTable, val beanType: Class<T>, val result: DynamoDbDriver.ScanResult, val comparator: Comparator<T>?) : Page<T>, Iterable<T> {
    val values = result.toList().filterNotNull().map { table.toBean(it, context, beanType) }.sortWith(comparator)
    override fun getHitCount(): Int = result.hitCount
    fun hasNext() = result.hasNext()

    override fun moveNext() = result.moveNext()
    override fun getList(): List<T> = values
    @Suppress("unused")
    fun isNotEmpty() = !isEmpty()
    fun isEmpty() = result.isEmpty()
    fun size() = result.size()

    /**
     * Reads records straight from the result and advances through the pages, so it ignores the
     * comparator and does not update values.
     */
    fun forAll(action: (T)->Unit) {
        do {
            result.forEach {
                val bean = table.toBean(it, context, beanType)
                if (bean != null) action(bean)
            }
        }while (moveNext())
    }

    override fun iterator(): Iterator<T> = values.iterator()
}
