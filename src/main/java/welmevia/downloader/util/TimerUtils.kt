/*
 * Wraps lambdas in TimerTask objects and schedules them on a java.util.Timer, returning each task
 * so callers can cancel it.
 */
package welmevia.downloader.util

import java.util.Date
import java.util.TimerTask

inline fun java.util.Timer.runEvery(mills : Long, noinline f : () -> Unit) = every(mills, f)

fun java.util.Timer.every(mills: Long, f : () -> Unit) : TimerTask {
    val t = object: TimerTask(){ override fun run() { f() } }
    // The first run comes after one period, and later runs keep a fixed rate, catching up after
    // delays.
    scheduleAtFixedRate(t, mills, mills)
    return t
}

fun java.util.Timer.once(delay: Long, f : () -> Unit) : TimerTask {
    val t = object: TimerTask(){ override fun run() { f() } }
    schedule(t, delay)
    return t
}

fun java.util.Timer.once(at: Date, f : () -> Unit) : TimerTask {
    val t = object: TimerTask(){ override fun run() { f() } }
    schedule(t, at)
    return t
}
