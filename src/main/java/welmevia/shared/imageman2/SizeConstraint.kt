/*
 * Describes a target image size as either a percentage or an optional maximum width and height,
 * built only through the Factory functions. fromString turns "50%" into a percent and passes other
 * text to Dimensions.fromString for bounds. Equality compares percent for percent constraints and
 * width and height otherwise.
 */
package welmevia.shared.imageman2

import welmevia.shared.transform.Value
import welmevia.shared.util.Dimensions

@Value class SizeConstraint private constructor(val width: Int? = null, val height: Int? = null, val percent: Int? = null) {
    companion object Factory {
        /**
         * Sides are 0, not null, so hasWidth() is true while max is 0 and isEmpty() holds.
         */
        @JvmStatic val EMPTY = SizeConstraint(0, 0, null)

        @JvmStatic fun maxBounds(width: Int?, height: Int?): SizeConstraint {
            // Both null gives the shared EMPTY instead of an unbounded constraint.
            return if(width == null && height == null) EMPTY else SizeConstraint(width, height)
        }

        @JvmStatic fun maxWidth(width: Int): SizeConstraint {
            return SizeConstraint(width, null)
        }

        @JvmStatic fun maxHeight(height: Int): SizeConstraint {
            return SizeConstraint(null, height)
        }

        @JvmStatic fun maxBounds(size: Int): SizeConstraint {
            return maxBounds(size, size)
        }

        @JvmStatic fun maxBounds(size: Dimensions): SizeConstraint {
            return maxBounds(size.width, size.height)
        }

        @JvmStatic fun percent(percent: Int): SizeConstraint {
            return SizeConstraint(percent = percent)
        }

        @JvmStatic fun fullSize(): SizeConstraint {
            return percent(100)
        }

        @JvmStatic @Value fun fromString(str: String): SizeConstraint {
            if(str.isEmpty()) return EMPTY

            if(str.endsWith("%")) {
                // Drops the trailing % and parses the rest, so "50%" gives percent 50; "abc%"
                // throws NumberFormatException.
                return percent(str.substring(0, str.length - 1).toInt())
            }

            return Dimensions.fromString(str).let(SizeConstraint.Factory::maxBounds)
        }
    }

    val dimensions: Dimensions = Dimensions(this.width, this.height)
    val percentValue = this.percent ?: 0

    fun hasWidth(): Boolean = this.width != null

    fun hasHeight(): Boolean = this.height != null

    fun isPercent(): Boolean = this.percent != null

    /**
     * Bounds are empty when the smaller set side is 0 or less, so 800x0 is empty.
     */
    fun isEmpty(): Boolean = if(this.percent != null) this.percent <= 0 else this.max <= 0

    fun hasMax(): Boolean = hasWidth() || hasHeight()

    /**
     * Takes the smaller of two set sides, otherwise the one set side; 800x600 gives 600.
     */
    val max: Int get() = when {
        width == null && height == null -> 0
        width != null && height != null -> Math.min(width, height)
        else -> width ?: height ?: 0
    }

    @Value override fun toString(): String {
        if(isEmpty()) return "0"
        else if(isPercent()) return "$percent%"
        else return dimensionsString
    }

    val dimensionsString: String get() {
        val sb = StringBuilder()
        if(hasWidth() && hasHeight()) {
            // Equal sides collapse to one number, so 500x500 writes "500"; one-sided bounds keep
            // the x, as "800x" or "x600".
            if(width == height) sb.append(width)
            else sb.append(width).append("x").append(height)
        }
        else if(hasWidth()) {
            sb.append(width).append("x")
        }
        else if(hasHeight()) {
            sb.append("x").append(height)
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other?.javaClass != javaClass) return false

        val that = other as SizeConstraint?
        return if(this.isPercent()) {
            this.percent == that!!.percent
        } else {
            this.width == that!!.width && this.height == that.height
        }
    }

    override fun hashCode(): Int {
        // Counts null as 0; this agrees with equals because percent constraints have no sides and
        // bounds have no percent.
        var result = if(this.width != null) this.width else 0
        result = 31 * result + (height ?: 0)
        result = 31 * result + (percent ?: 0)
        return result
    }
}
