/*
 * Wraps an integer quality level with named presets from 70 up to 100; DEFAULT copies LOW, so its
 * value is 70.
 */
package welmevia.shared.imageman2

import welmevia.shared.transform.Value

@Value data class ImageScaleQuality(@Value val value: Int) {
    companion object {
        @JvmField val HIGHEST = ImageScaleQuality(100)
        @JvmField val HIGH = ImageScaleQuality(90)
        @JvmField val MED = ImageScaleQuality(80)
        @JvmField val LOW = ImageScaleQuality(70)
        @JvmField val DEFAULT = ImageScaleQuality(LOW.value)
    }
}
