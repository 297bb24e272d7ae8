/*
 * Returns random jitter from RandomUtil.random between zero and the backoff delay narrowed to Int.
 */
package welmevia.shared.util

object FullJitter : JitterStrategy {
    override fun getJitter(backoffDelay: Long) = RandomUtil.random(0, backoffDelay.toInt()).toLong()
}
