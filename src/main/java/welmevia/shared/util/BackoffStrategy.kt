/*
 * Maps an attempt number to a delay, which the defaults wrap or sleep for.
 */
package welmevia.shared.util

interface BackoffStrategy {
    fun getDelay(attempt: Int): Long
    fun getDelayDelta(attempt: Int): TimeDelta { return TimeDelta(getDelay(attempt)) }
    fun sleepForDelay(attempt: Int): Boolean { return Sleeper.sleep(getDelay(attempt)) }
}
