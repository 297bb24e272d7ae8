/*
 * Formats numbers with format strings, and as byte sizes scaled by powers of 1024.
 */
package welmevia.downloader.util

import java.text.DecimalFormat

fun Number.format(str: String): String = str.format(this)
fun Number.formatDecimal(str: String): String = DecimalFormat(str).format(this)

/**
 * Needs at least one unit. For 1536, the loop ends with unit KB and factor 1048576, so it prints
 * 1.5 KB; sizes past the last unit stay in that unit.
 */
fun Number.formatMetricBase2(vararg units: String): String {
    val size = toFloat()

    var unitFactor = 1024f
    var unit = units.first()

    for (i in units.indices) {
        if (size < unitFactor)
            break

        if (i != 0) {
            unit = units[i]
            unitFactor *= 1024f
        }
    }

    return (size / (unitFactor / 1024f)).format("%,3.1f $unit")
}

fun Number.formatBytes() = formatMetricBase2("bytes", "KB", "MB", "GB", "TB", "PB")

fun Int.max(limit: Int) = if(this > limit) limit else this
