/*
 * Wraps a driver query result as a page of beans, converting each record with the table's toBean
 * using the held context and bean type.
 */
package welmevia.shared.dynamodb

import welmevia.shared.collection.Page

class DyQueryResultSet<T>(val context: DyContext, val table: DyTable, val beanType: Class<T>, val result: DynamoDbDriver.QueryResult) : Page<T>, Iterable<T> {
    override fun getHitCount(): Int = result.hitCount
    fun hasNext() = result.hasNext()

    override fun moveNext() = result.moveNext()
    override fun getList() = result.toList().filterNotNull().map {
        table.toBean(it, context, beanType)
    }
    fun isNotEmpty() = !isEmpty()
    fun isEmpty() = result.isEmpty()
    fun size() = result.size()

    fun forAll(action: (T)->Unit) {
        // The current page is processed before moveNext is first called, so the first page is
        // never skipped; records that convert to null are left out.
        do {
            result.forEach {
                val bean = table.toBean(it, context, beanType)
                if (bean != null) action(bean)
            }
        }while (moveNext())
    }

    override fun iterator(): Iterator<T> = object : ConvertingIterator<DynamoDbDriver.Record, T>(result.iterator()) {
        override fun convert(input: DynamoDbDriver.Record): T = table.toBean(input, context, beanType)
    }
}
