/*
 * Converts between the SModel node tree and DynamoDB AttributeValue in both directions, recursing
 * through lists and maps, and fills column-name maps from DyColumn lists through a Transformer.
 * The two conversions are not exact inverses: dates are written as strings and read back as
 * SModelString, and empty strings are written as NULL. Small MutableList helpers add items while
 * dropping nulls and duplicates.
 */
package welmevia.shared.dynamodb.dyext

import com.amazonaws.services.dynamodbv2.model.AttributeValue
import welmevia.shared.dynamodb.DyColumn
import welmevia.shared.kotlin.extensions.yes
import welmevia.shared.node.SModel
import welmevia.shared.node.SModelBoolean
import welmevia.shared.node.SModelDate
import welmevia.shared.node.SModelList
import welmevia.shared.node.SModelMap
import welmevia.shared.node.SModelNumber
import welmevia.shared.node.SModelString
import welmevia.shared.transform.Transformer
import welmevia.shared.util.DateUtil
import welmevia.shared.util.StringUtil
import java.nio.ByteBuffer
import java.util.Base64

fun SModel?.toAttributeValue() = modelToAttributeValue()
/**
 * A null receiver or a model whose isNull is true becomes a NULL attribute, and any other type not
 * listed here throws. Numbers are written with the model's toString text.
 */
fun SModel?.modelToAttributeValue(): AttributeValue =
        when (this) {
            is SModelList -> AttributeValue().withL(this.map { it.modelToAttributeValue() })
            is SModelMap -> AttributeValue().also { av ->
                this.entries.forEach { entry ->
                    av.addMEntry(entry.key, entry.model.modelToAttributeValue())
                }
            }
            is SModelString -> if (StringUtil.isEmpty(this.stringValue)) AttributeValue().withNULL(true)
            else AttributeValue().withS(this.stringValue)
            is SModelDate -> AttributeValue().withS(DateUtil.toStringISO8601(this.value))
            is SModelNumber -> AttributeValue().withN(this.toString())
            is SModelBoolean -> AttributeValue().withBOOL(this.value)

            // null and null-like models become a NULL attribute; anything else is unsupported
            else -> if (this != null && !this.isNull)
                throw IllegalArgumentException("Cannot convert <${(javaClass.simpleName)}> to <AttributeValue>")
            else AttributeValue().withNULL(true)
        }

fun AttributeValue?.toModel(): SModel =
        when {
            // Fields are tested in this order, so a NULL flag wins over any other field that is
            // set. An attribute with none of these fields set falls through to SModelString of s,
            // which may be null.
            this == null || this.isNULL.yes -> SModel.NULL
            this.bool != null -> SModelBoolean(bool)
            this.n != null -> SModelNumber(this.n)
            this.l != null -> SModelList.from(this.l.map { it.toModel() })
            this.m != null -> SModelMap(this.m.mapValues { (_, av) -> av.toModel() }.toMutableMap())
            // String, number and binary sets all become SModelList, so the set type is lost on the
            // way back.
            this.ss != null -> SModelList.from(this.ss.map { SModelString(it) })
            this.ns != null -> SModelList.from(this.ns.map { SModelNumber(it) })
            this.bs != null -> SModelList.from(this.bs.map { SModelString(binaryToBase64(it)) })
            else -> SModelString(this.s)
        }

private fun binaryToBase64(buffer: ByteBuffer): String {
    // Reading through a duplicate leaves the caller's buffer position untouched, and only the
    // bytes between position and limit are encoded.
    val view = buffer.duplicate()
    val bytes = ByteArray(view.remaining())
    view.get(bytes)
    return Base64.getEncoder().encodeToString(bytes)
}

fun List<DyColumn>.toDataFromBean(transformer: Transformer, bean: Any): Map<String, Any?> {
    val data = HashMap<String, Any?>(size)
    for (column in this) {
        data[column.name] = column.toDataFromBean(transformer, bean)
    }
    return data
}

fun List<DyColumn>.toDataFromValues(transformer: Transformer, vararg values: Any): Map<String, Any?> {
    val data = HashMap<String, Any?>(size)
    var idx = 0
    for (column in this) {
        // Values pair with columns by position. Fewer values than columns throws
        // ArrayIndexOutOfBoundsException, and extra values are ignored.
        data[column.name] = column.toDataFromValue(transformer, values[idx])
        idx++
    }
    return data
}

fun <T> MutableList<T>.addSkipNulls(vararg items: T?): MutableList<T> {
    items.forEach { item -> if (item != null) add(item) }
    return this
}

fun <T> MutableList<T>.addAllUnique(items: Iterable<T?>): MutableList<T> {
    // Each contains call is a linear scan. Duplicates inside items are also dropped, because the
    // earlier copy has already been added.
    items.forEach { item -> if (item != null && !contains(item)) add(item) }
    return this
}

fun <T : Any> MutableList<T>.addUnique(vararg items: T?) = addAllUnique(items.toList())
