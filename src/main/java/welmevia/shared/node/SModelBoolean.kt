/*
 * Wraps a nullable Boolean as a model value, whose JSON is true, false or null.
 */
package welmevia.shared.node

import welmevia.shared.transform.TransformException

/**
 * Model representation of booleans
 */
class SModelBoolean : SModelValue {

    override var value: Boolean? = null

    constructor(value: Boolean?) {
        this.value = value
    }

    override fun copy(): SModelBoolean {
        return SModelBoolean(value)
    }

    override val stringValue get() = value?.toString()

    override fun toJson(): String {
        return when (value) {
            true -> "true"
            false -> "false"
            null -> "null"
        }
    }

    @Throws(TransformException::class)
    constructor(str: String?) : this(null as Boolean?) {
        // Only the first character after trimming decides: " yes" gives true, "No" gives false,
        // null or blank leaves null, and "x" throws.
        val c = str?.trim()?.getOrNull(0) ?: return
        when (c) {
            '1', 't', 'T', 'y', 'Y' -> value = true
            '0', 'f', 'F', 'n', 'N' -> value = false
            else -> throw TransformException("Cannot convert to boolean \"$str\"")
        }
    }

}
