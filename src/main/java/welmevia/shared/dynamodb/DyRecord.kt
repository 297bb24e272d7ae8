/*
 * Presents a read-only map of DynamoDB attribute values as an SMap, turning attributes into typed
 * values through the context's transformer. Column-based reads first go through the column's own
 * toValueFromData and only then through any type conversion, and toBean copies one column into a
 * bean.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue
import welmevia.shared.collection.SMap

class DyRecord(val context: DyContext, val data: Map<String, AttributeValue>) : SMap {
    // Records are read-only.
    override fun put(name: String?, value: Any?): Nothing {
        throw UnsupportedOperationException()
    }

    override fun <T : Any?> get(name: String?, dataType: Class<T>?): T? {
        val attribute = data[name ?: ""]
        return context.transformer.transformTo(attribute, dataType!!)
    }

    override fun getRaw(name: String?): AttributeValue? = data[name]

    /**
     * Throws a NullPointerException when the attribute is missing or converts to null.
     */
    override fun <T: Any> require(name: String?, dataType: Class<T>?): T = get(name, dataType)!!

    override fun hasKey(name: String?): Boolean = data.containsKey(name)

    override fun getKeys(): Set<String> = data.keys

    override fun isEmpty(): Boolean = data.isEmpty()

    override fun size(): Int = data.size

    operator fun get(column: DyColumn): Any? {
        val attributeValue = data[column.name]
        return column.toValueFromData(context.transformer, attributeValue)
    }

    operator fun <T: Any> get(column: DyColumn, type: Class<T>) = context.transformer.transformTo(this[column], type)

    inline fun <reified T : Any> read(column: DyColumn): T? = context.transformer.transformTo(this[column], T::class.java)
    inline fun <reified T : Any> require(column: DyColumn): T = context.transformer.transformTo(this[column], T::class.java)!!

    fun toBean(column: DyColumn, bean: Any) {
        // A missing or null column value falls back to the column's defaultValue before it is
        // written into the bean.
        val value = get(column)?:column.defaultValue
        column.toBeanFromValue(bean, value)
    }
}
