/*
 * Describes one table: its name, bean class, read and write capacities, columns, primary and
 * secondary indexes, and the factory that creates beans. Turning a record into a bean runs through
 * toBean, where the factory first builds an instance and then each column in the list copies its
 * value across through the record.
 */
package welmevia.shared.dynamodb

import java.util.ArrayList
import kotlin.properties.Delegates

class DyTable(val name: String, val beanType: Class<*>, val readCapacity: Long = DyTable.DEFAULT_READ_CAPACITY, val writeCapacity: Long = DyTable.DEFAULT_WRITE_CAPACITY) {

    companion object {

        val DEFAULT_READ_CAPACITY: Long = 25L
        val DEFAULT_WRITE_CAPACITY: Long = 25L

    }

    val columns: MutableList<DyColumn> = ArrayList(10)

    /**
     * Delegates.notNull makes any read before the first assignment throw IllegalStateException, so
     * the primary index must be set before DyUpdate's hashEq, rangeEq or beanEqKeys read it.
     */
    var primaryIndex: DyIndex by Delegates.notNull()

    val secondaryLocalIndexes: MutableList<DyIndex> = ArrayList(5)

    val secondaryGlobalIndexes: MutableList<DyIndex> = ArrayList(5)

    var factory: DyBeanFactory = DyNullBeanFactory

    override fun toString(): String {
        return name
    }

    fun getColumn(name: String): DyColumn? {
        return columns.firstOrNull { it.name == name }
    }

    fun addColumn(column: DyColumn) {
        // Names are compared exactly, and a second column with the same name is rejected rather
        // than replacing the first.
        if (getColumn(column.name) != null) {
            throw IllegalStateException("Column \"${column.name}\" already defined for table \"$name\"")
        }
        columns += column
    }

    fun toBean(record: DyRecord): Any {
        val bean = newBean(record)
        mapBean(record, bean)
        return bean
    }

    fun <T> toBean(record: DynamoDbDriver.Record, context: DyContext, type: Class<T>): T {
        // Wraps the driver's raw data in a DyRecord, builds the bean from it, then asks the
        // context transformer to convert it to type; the !! throws if the transformer returns
        // null.
        val dyRecord = DyRecord(context, record.data)
        val bean = toBean(dyRecord)
        return context.transformer.transformTo(bean, type)!!
    }

    fun newBean(record: DyRecord): Any {
        return factory.newBean(record)
    }

    fun mapBean(record: DyRecord, bean: Any) {
        for (column in columns) {
            record.toBean(column, bean)
        }
    }

}
