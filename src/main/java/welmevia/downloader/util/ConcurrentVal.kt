/*
 * A read-only value that adds blocking waits: for the next change, until it equals a given value,
 * quietly without throwing, or bounded by a timeout.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.Val

import java.util.concurrent.TimeUnit

interface ConcurrentVal<T> : Val<T> {
    fun waitForValue(): T
    fun waitFor(check: @UnsafeVariance T)
    fun waitForQuiet(check: @UnsafeVariance T): Boolean
    @Throws(InterruptedException::class)
    fun waitFor(time: Long, timeUnit: TimeUnit, check: @UnsafeVariance T): Boolean
}
