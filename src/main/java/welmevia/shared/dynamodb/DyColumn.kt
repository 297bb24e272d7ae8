package welmevia.shared.dynamodb

import welmevia.shared.reflect.Property
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Transformation
import welmevia.shared.transform.Transformer

/**
 * Column data that map a table field into an property.
 */
class DyColumn(
        val table: DyTable,
        val name: String,
        val dataType: Class<*>,
        val property: Property,
        val transformation: Transformation = Transformation.DIRECT,
        val useSetter: Boolean = true,
        val multiValued: Boolean = false,
        val versionAction: DyVersionAction? = null) : DyAttributeName {
    var indexed = false // Flag to indicate if column is indexed or not
    var primaryIndex = false // Flag to indicate that column is primary table index
    /**
     * Substituted on the property-value side in both directions, so it must be of the property's
     * type, not dataType.
     */
    var defaultValue: Any? = null // Will use this value if not value is found in bean or data

    override fun toAttributeName(): String = name

    override fun toString(): String = "${table.name}.${name}"

    /**
     * Does the property have a setter
     */
    fun hasSetter(): Boolean = property.hasSetter() && useSetter

    val valueType: Class<Any> get() = property.type

    val isVersioned: Boolean get() = versionAction != null

    val isMultiValued: Boolean get() = multiValued

    fun incrementVersion(value: Any?): Any? {
        if (versionAction != null) {
            // With no versionAction, the value passes through unchanged.
            return versionAction.increment(value)
        } else {
            return value
        }
    }

    /**
     * Set the value to the property of bean.
     */
    fun toBeanFromValue(bean: Any, value: Any?) {
        // Without a setter, or with useSetter off, the value is dropped silently.
        if (property.hasSetter() && useSetter) {
            property.setProperty(bean, value)
        }
    }

    /**
     * Get the value from the bean property.
     */
    fun toValueFromBean(bean: Any): Any? {
        return if (property.hasGetter()) {
            property.getProperty(bean)
        } else {
            // A missing getter reads as null, which toDataFromBean then replaces with
            // defaultValue.
            null
        }
    }

    /**
     * Transform the column data into the value type of the property.
     */
    @Throws(Throwable::class)
    fun toValueFromData(transformer: Transformer, data: Any?): Any? {
        try {
            return transformation.transform(transformer, data, valueType)
        } catch(ex: Exception) {
            // Only Exceptions are wrapped; the message is prefixed with table.column and the
            // original is kept as the cause.
            throw TransformException("Column(${this.table.name}.${this.name}) ${ex.message}", ex)
        }
    }

    /**
     * Get the data from the column using the bean value.
     */
    fun toDataFromValue(transformer: Transformer, value: Any?): Any? {
        try {
            return transformation.transform(transformer, value, dataType)
        } catch(ex: Exception) {
            throw TransformException("Column(${this.table.name}.${this.name}): ${ex.message}",ex)
        }
    }

    /**
     * Several values are the parts of a composite column's value.
     */
    fun toDataFromValue(transformer: Transformer, vararg values: Any?): Any? =
            toDataFromValue(transformer, if (values.size == 1) values[0] else values)

    /**
     * Get the data value from a bean.
     */
    fun toDataFromBean(transformer: Transformer, bean: Any): Any? {
        // The default fills a null getter result before it is transformed into dataType.
        val value = this.toValueFromBean(bean) ?: this.defaultValue

        return this.toDataFromValue(transformer, value)
    }

    /**
     * Set the bean property from the column data.
     */
    @Throws(Throwable::class)
    fun toBeanFromData(transformer: Transformer, bean: Any, data: Any?) {
        // A null transformation result also falls back to the default.
        val value = this.toValueFromData(transformer, data) ?: this.defaultValue

        this.toBeanFromValue(bean, value)
    }
}
