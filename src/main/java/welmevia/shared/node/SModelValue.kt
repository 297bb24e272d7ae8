/*
 * Base for single-value nodes: null checks, emptiness, size, equality and hashing all come from
 * the wrapped value, so a null value is empty with size 0.
 */
package welmevia.shared.node

import welmevia.shared.util.SingleValue

abstract class SModelValue : SModel(), SingleValue {
    abstract val value: Any?

    override fun isContainer() = false
    override fun isValue() = true
    override val isNull: Boolean get() = value == null
    override fun isEmpty() = isNull
    override val size: Int get() = if (isNull) 0 else 1

    override fun equals(other: Any?): Boolean {
        // Only the wrapped values are compared, so different subclasses holding equal values are
        // equal.
        return (this === other) || (other is SModelValue && value == other.value)
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }

    override fun toRaw() = value
    /**
     * Values have no children, so every key lookup gives SModelNull.
     */
    override fun get(key: String): SModel = SModelNull
    override val items: List<SModel> get() = listOf(this)
}
