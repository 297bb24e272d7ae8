/*
 * Adds a random offset in the range from -maxVariance to maxVariance to the backoff delay.
 */
package welmevia.shared.util

class VarianceJitter(private val maxVariance: Long = 500) : JitterStrategy {

	override fun getJitter(backoffDelay: Long): Long {
		val range = -maxVariance..maxVariance
		// With the default 500 and a 1000 delay, the result falls between 500 and 1500.
		var variance = RandomUtil.random(range.first.toInt(), range.last.toInt()).toLong()
		return variance + backoffDelay
	}
}
