/*
 * Wraps an AnyNumber as an immutable node value, so copy returns the same instance instead of a
 * new one. The secondary constructors turn a raw number, long, int or text into an AnyNumber. JSON
 * output is the number's text without quotes, and the typed getters pass conversion on to
 * AnyNumber.
 */
package welmevia.shared.node

import welmevia.shared.util.AnyNumber

class SModelNumber(val number: AnyNumber) : SModelValue() {
    override fun copy(): SModelValue {
        return this// immutable
    }

    override val stringValue: String
        get() {
            return number.toString()
        }
    override val value: Number
        get() = number.value

    override fun toJson(): String {
        return stringValue
    }

    constructor(value: Number) : this(AnyNumber(value))
    constructor(value: Long) : this(AnyNumber(value))
    constructor(value: Int) : this(AnyNumber(value))
    constructor(value: String) : this(AnyNumber.valueOf(value))

    /**
     * The whole-number check decides both flags, so exactly one of the two is true.
     */
    val isLongValue: Boolean get() = number.isWholeNumber()
    val isDoubleValue: Boolean get() = !number.isWholeNumber()

    val longValue: Long get() = number.toLong()
    val integerValue: Int get() = number.toInt()
    val shortValue: Short get() = number.toShort()
    val byteValue: Byte get() = number.toByte()
    val doubleValue: Double get() = number.toDouble()
}
