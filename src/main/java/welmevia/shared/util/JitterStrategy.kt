/*
 * Contract for turning a backoff delay into a jittered delay.
 */
package welmevia.shared.util

interface JitterStrategy {
    fun getJitter(backoffDelay: Long): Long
}
