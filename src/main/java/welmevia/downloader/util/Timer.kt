/*
 * Accumulates elapsed wall-clock time over start/stop intervals, optionally driven by an
 * observable pause flag.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.ObservableVal

class Timer {
    private var startTime = 0L
    private var pastTime = 0L

    private val runTime : Long
        get() {
            // A startTime of zero marks the stopped state, so no running interval is counted then.
            startTime.also { s ->
                if (s > 0L)
                    return System.currentTimeMillis() - s
            }
            return 0L
        }

    val time : Long
        get() = pastTime + runTime

    fun start(){
        startTime = System.currentTimeMillis()
    }

    fun stop(){
        // A second stop adds nothing, because startTime is already zero.
        pastTime += runTime
        startTime = 0L
    }

    fun reset(){
        pastTime = 0L
        startTime = 0L
    }
    fun bindPause(value : ObservableVal<Boolean>) = apply {
        // A true value pauses the timer and a false value resumes it.
        value.onChange{ _, cur ->
            if(cur) stop() else start()
        }
    }
}
