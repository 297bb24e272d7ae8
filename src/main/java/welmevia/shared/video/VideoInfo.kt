package welmevia.shared.video

import welmevia.shared.util.Dimensions
import welmevia.shared.util.TimeDelta

/**
 * Holds a video's dimensions, length and encoding. toString shows only the dimensions and length.
 */
class VideoInfo(
		val dimensions: Dimensions,
		val length: TimeDelta,
		val encoding: String) {

	override fun toString(): String {
		return "VideoInfo($dimensions $length)"
	}
}
