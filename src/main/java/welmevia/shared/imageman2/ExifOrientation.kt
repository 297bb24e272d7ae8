/*
 * Holds an EXIF orientation code 1–8, turns it into flip/rotate arguments or their opposites, and
 * reports whether width and height swap. Input may be ExifTool text or digit strings; null, empty,
 * unknown or out-of-range input becomes 1, no rotation.
 */
package welmevia.shared.imageman2

import welmevia.shared.transform.Value

@Value
data class ExifOrientation(val valueIn: Int?)
{
    @Value
    val value: Int = if (valueIn == null || valueIn !in 1..8) 1 else valueIn

    fun toConvertArgs() = when (value)
    {
        1 -> listOf<String>()
        2 -> listOf("-flop")
        3 -> listOf("-rotate", "180")
        4 -> listOf("-flip")
        5 -> listOf("-flop", "-rotate", "270")
        6 -> listOf("-rotate", "90")
        7 -> listOf("-flop", "-rotate", "90")
        8 -> listOf("-rotate", "270")
        else -> throw IllegalStateException("Unexpected Orientation($value)")
    }

    /**
     * Negates the angle for codes 5–8; the other codes reuse toConvertArgs.
     */
    fun toOppositeArgs() = when (value)
    {
        5 -> listOf("-flop", "-rotate", "-270")
        6 -> listOf("-rotate", "-90")
        7 -> listOf("-flop", "-rotate", "-90")
        8 -> listOf("-rotate", "-270")
        else -> toConvertArgs()
    }

    /**
     * Codes 5–8 include a quarter turn, swapping width and height.
     */
    fun isAxisSwap() = value > 4

    /**
     * True when exactly one of the two swaps axes, e.g. 6 then 3.
     */
    fun isChangeSwapping(next: ExifOrientation) = if (isAxisSwap()) !next.isAxisSwap() else next.isAxisSwap()

    companion object
    {
        val NO_ROTATION = ExifOrientation(1)

        @JvmStatic fun fromInput(input: Any?) = if (input == null || input.toString().isEmpty()) NO_ROTATION
        else ExifOrientation(when (input.toString()) {
            "Horizontal (normal)" -> 1
            "Mirror horizontal" -> 2
            "Rotate 180" -> 3
            "Mirror vertical" -> 4
            "Mirror horizontal and rotate 270 CW" -> 5
            "Rotate 90 CW" -> 6
            "Mirror horizontal and rotate 90 CW" -> 7
            "Rotate 270 CW" -> 8
            "1" -> 1
            "2" -> 2
            "3" -> 3
            "4" -> 4
            "5" -> 5
            "6" -> 6
            "7" -> 7
            "8" -> 8
            else -> 1
        })
    }
}
