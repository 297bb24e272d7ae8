package welmevia.shared.node

import welmevia.shared.transform.TransformException
import welmevia.shared.transform.TransformLocator
import welmevia.shared.util.NullUtil

/**
 * Used when a raw object value is to be deserialized
 * with potential transformations between the value and the requested destination
 */
class SObjectTransformer(
    val transform: TransformLocator,
    val name: String?,
    val value: Any?
) : SObject {


    /**
     * The name is null when omitted.
     */
    constructor(transform: TransformLocator, value: Any?) : this(transform, null, value) {

    }

    @Throws(TransformException::class)
    override fun <T> deserialize(type: Class<T>): T? {
        // The value need not already match the type; the locator chooses the conversion and may
        // throw TransformException.
        return transform.transformTo(value, type)
    }

    override fun raw(): Any? = value

    /**
     * NullUtil decides nullness rather than a plain null check.
     */
    override val isNull: Boolean
        get() = NullUtil.isNull(value)
}
