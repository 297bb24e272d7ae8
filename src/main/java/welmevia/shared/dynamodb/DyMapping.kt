package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.ProjectionType
import welmevia.shared.dynamodb.dyext.toModel
import welmevia.shared.node.SModel
import welmevia.shared.node.SModelList
import welmevia.shared.reflect.BeanProperty
import welmevia.shared.reflect.Getter
import welmevia.shared.reflect.SyntheticProperty
import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.transform.Transformation
import welmevia.shared.transform.Transformer
import java.util.Date

/**
 * Declares tables, columns, indexes and bean factories. Columns map a bean property by name; the
 * stored data type follows the property type (strings, numbers, booleans, dates, data trees),
 * anything else is stored as its string form.
 */
object DyMapping {

    /**
     * Separates the parts of a composite column's value.
     */
    const val COMPOSITE_SEPARATOR = "|"

    fun group(name: String): DyGroup = DyGroup(name)

    inline fun <reified T : Any> table(group: DyGroup, name: String): DyTable = DyTable(group.tableName(name), T::class.java)

    fun column(table: DyTable, name: String): ColumnBuilder = ColumnBuilder(table, name)

    /**
     * One column holding the parts' data joined in order; whole numbers are zero padded so the
     * text sorts as the numbers do.
     */
    fun composite(table: DyTable, vararg columns: DyColumn): CompositeBuilder = CompositeBuilder(table, columns.toList())

    fun primaryIndex(table: DyTable): IndexBuilder = IndexBuilder(table, "primary", true)

    fun secondaryIndex(table: DyTable, name: String): IndexBuilder = IndexBuilder(table, name, false)

    /**
     * Builds beans through the constructor, its parameters matched to the table's columns in order.
     */
    fun factory(table: DyTable): DyConstructorBeanFactory = factoryColumns(table, *table.columns.toTypedArray())

    fun factoryColumns(table: DyTable, vararg columns: DyColumn): DyConstructorBeanFactory {
        return DyConstructorBeanFactory(table.beanType, columns.toList()).also { table.factory = it }
    }

    fun newBean(table: DyTable, factory: (DyRecord) -> Any): DyBeanFactory {
        return object : DyBeanFactory {
            override fun newBean(record: DyRecord): Any = factory(record)
        }.also { table.factory = it }
    }

    /**
     * The stored type for a property type.
     */
    fun dataTypeOf(type: Class<*>): Class<*> {
        val boxed = type.kotlin.javaObjectType
        return when {
            CharSequence::class.java.isAssignableFrom(boxed) -> String::class.java
            Number::class.java.isAssignableFrom(boxed) -> boxed
            Boolean::class.javaObjectType == boxed -> Boolean::class.javaObjectType
            Date::class.java.isAssignableFrom(boxed) -> Date::class.java
            SModel::class.java.isAssignableFrom(boxed) -> SModel::class.java
            else -> String::class.java
        }
    }

    class ColumnBuilder(val table: DyTable, val name: String) {
        val property = BeanProperty.requireProperty(table.beanType, name)
        var dataType: Class<*> = dataTypeOf(property.type)
        var transformation: Transformation = AttributeValueTransformtion
        var useSetter = true
        var multiValued = false
        var versionAction: DyVersionAction? = null
        var defaultValue: Any? = null

        /**
         * Stored as a string set, each element as its string form; an append adds to the set.
         */
        fun asStringSet(): ColumnBuilder {
            dataType = Array<String>::class.java
            multiValued = true
            transformation = StringSetTransformation
            return this
        }

        fun asDataTree(): ColumnBuilder {
            dataType = SModel::class.java
            return this
        }

        /**
         * Stored as a data tree, read back as a list of elementType.
         */
        fun listOf(elementType: Class<*>): ColumnBuilder {
            dataType = SModel::class.java
            transformation = ListTransformation(elementType)
            return this
        }

        fun defaultValue(value: Any?): ColumnBuilder {
            defaultValue = value
            return this
        }

        fun noSetter(): ColumnBuilder {
            useSetter = false
            return this
        }

        /**
         * The version starts at 1 and goes up by one on each save.
         */
        fun versionIncrementingInt(): ColumnBuilder {
            versionAction = IncrementingIntVersion
            return this
        }

        fun build(): DyColumn {
            val column = DyColumn(table, name, dataType, property, transformation, useSetter, multiValued, versionAction)
            column.defaultValue = defaultValue
            table.addColumn(column)
            return column
        }
    }

    class CompositeBuilder(val table: DyTable, val columns: List<DyColumn>) {
        fun build(): DyColumn {
            val name = columns.joinToString("_") { it.name }
            val property = SyntheticProperty<Any, Array<Any?>>(name, Any::class.java, Array<Any?>::class.java, null,
                    Getter { bean -> columns.map { it.toValueFromBean(bean) }.toTypedArray() })
            val column = DyColumn(table, name, String::class.java, property, CompositeTransformation(columns), false)
            table.addColumn(column)
            return column
        }
    }

    class IndexBuilder(val table: DyTable, val name: String, val primary: Boolean) {
        var hash: DyColumn? = null
        var range: DyColumn? = null
        var projectedType: ProjectionType = ProjectionType.KEYS_ONLY

        private fun key(columns: Array<out DyColumn>): DyColumn =
                if (columns.size == 1) columns[0] else CompositeBuilder(table, columns.toList()).build()

        fun hash(vararg columns: DyColumn): IndexBuilder {
            hash = key(columns)
            return this
        }

        fun range(vararg columns: DyColumn): IndexBuilder {
            range = key(columns)
            return this
        }

        fun projectAll(): IndexBuilder {
            projectedType = ProjectionType.ALL
            return this
        }

        /**
         * A secondary index on the table's hash key is local, any other is global.
         */
        fun build(): DyIndex {
            val index = DyIndex(table, name, hash!!, range, projectedType)
            for (column in listOfNotNull(index.hash, index.range)) {
                column.indexed = true
                column.primaryIndex = column.primaryIndex || primary
            }
            if (primary) {
                table.primaryIndex = index
            } else if (index.hash == table.primaryIndex.hash) {
                table.secondaryLocalIndexes += index
            } else {
                table.secondaryGlobalIndexes += index
            }
            return index
        }
    }

    private object IncrementingIntVersion : DyVersionAction {
        override fun increment(current: Any?): Any = ((current as Number?)?.toInt() ?: 0) + 1
    }

    /**
     * An element with no string form of its own, such as a @Serialize class, is written as its
     * serialized data in JSON and read back from it.
     */
    private object StringSetTransformation : Transformation {
        override fun transform(transformer: Transformer, input: Any?, type: Class<out Any>): Any? {
            return when {
                input == null -> null
                input is AttributeValue -> {
                    val strings = input.ss ?: listOf()
                    val array = java.lang.reflect.Array.newInstance(type.componentType ?: String::class.java, strings.size)
                    strings.forEachIndexed { i, it -> java.lang.reflect.Array.set(array, i, fromText(transformer, it, array.javaClass.componentType)) }
                    array
                }
                input is Array<*> -> input.map { toText(transformer, it) }.toTypedArray()
                input is Iterable<*> -> input.map { toText(transformer, it) }.toTypedArray()
                else -> arrayOf(toText(transformer, input))
            }
        }

        private fun toText(transformer: Transformer, value: Any?): String? =
            if (value == null || transformer.findTransform(value.javaClass, String::class.java) != null) transformer.transformTo(value, String::class.java)
            else Serializer(transformer).getTransform(Syntax.JSON, value.javaClass as Class<Any>).fromSource(value)

        private fun fromText(transformer: Transformer, text: String, type: Class<*>): Any? =
            if (transformer.findTransform(String::class.java, type) != null) transformer.transformTo(text, type)
            else Serializer(transformer).getTransform(Syntax.JSON, type).toSource(text)
    }

    private class ListTransformation(val elementType: Class<*>) : Transformation {
        override fun transform(transformer: Transformer, input: Any?, type: Class<out Any>): Any? {
            if (input is AttributeValue) {
                val model = input.toModel()
                return if (model is SModelList) model.map { transformer.transformTo(it, elementType) } else null
            }
            return if (input == null) null else Serializer(transformer).serializeList(input)
        }
    }

    private class CompositeTransformation(val columns: List<DyColumn>) : Transformation {
        override fun transform(transformer: Transformer, input: Any?, type: Class<out Any>): Any? {
            if (input is AttributeValue) {
                return input.s?.split(COMPOSITE_SEPARATOR)?.toTypedArray()
            }
            val parts = if (input is Array<*>) input else arrayOf(input)
            return columns.indices.joinToString(COMPOSITE_SEPARATOR) { i ->
                val data = columns[i].toDataFromValue(transformer, parts.getOrNull(i))
                // 19 digits hold any long. A negative number is '-' and its distance above
                // Long.MIN_VALUE, so it sorts before the others and in order among them.
                if (data is Int || data is Long || data is Short) (data as Number).toLong().let { n ->
                    if (n < 0) "-%019d".format(n - Long.MIN_VALUE) else "%019d".format(n)
                } else data?.toString() ?: ""
            }
        }
    }
}
