/*
 * Jitter strategy that returns the backoff delay unchanged.
 */
package welmevia.shared.util

object NoJitter : JitterStrategy {
    override fun getJitter(backoffDelay: Long) = backoffDelay
}
