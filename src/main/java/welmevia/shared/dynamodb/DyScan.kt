/*
 * Builds a scan on a table: limit and filter conditions go into the driver's scan builder, and
 * invoking runs the scan and wraps its result in a DyScanResultSet of the requested bean type,
 * optionally sorted.
 */
package welmevia.shared.dynamodb

import java.util.Comparator

@Suppress("unused")
class DyScan(val context: DyContext, val table: DyTable, val builder: DynamoDbDriver.ScanBuilder) {
    val expressionSet = builder.wrap(DyMappingHandler(context.transformer))
    fun limit(limit: Int): DyScan {
        builder.limit(limit)
        return this
    }

    fun where(column: DyColumn) = expressionSet.where(column)
    fun whereOr() = expressionSet.or()
    operator fun <T> invoke(beanType: Class<T>): DyScanResultSet<T> = invokeSorted(beanType, null)
    fun <T> invokeSorted(beanType: Class<T>, comparator: Comparator<T>?): DyScanResultSet<T> {
        return DyScanResultSet(context, table, beanType, builder.invoke(), comparator)
    }

    /**
     * Builds the comparator from the keys that sortOn returns, so beans are ordered ascending by
     * that key.
     */
    inline fun <reified T: Any, R: Comparable<R>> invokeSorted(crossinline sortOn: (T)-> R): DyScanResultSet<T>
            = invokeSorted(T::class.java, Comparator<T> {t1, t2 -> compareValues(sortOn(t1), sortOn(t2)) })

    inline operator fun <reified T> invoke(): DyScanResultSet<T> = invoke(T::class.java)
}
