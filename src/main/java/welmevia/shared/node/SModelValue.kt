package welmevia.shared.node

import welmevia.shared.util.SingleValue

abstract class SModelValue : SModel(), SingleValue {
    abstract override val value: Any?

    override val isContainer: Boolean get() = false
    override val isValue: Boolean get() = true
    override val isNull: Boolean get() = value == null
    override val isEmpty: Boolean get() = isNull
    /**
     * A null value counts as empty with size 0; any other value has size 1.
     */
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
     * A scalar has no keys, so every lookup yields SModelNull.
     */
    override fun get(key: String): SModel = SModelNull
    override fun getItems(): List<SModel> = listOf(this)
}
