/*
 * Backoff that returns the same delay for every attempt number.
 */
package welmevia.shared.util

abstract class ConstantStrategy protected constructor(private val delay: Long) : BackoffStrategy {
    override fun getDelay(attempt: Int): Long = delay
}
