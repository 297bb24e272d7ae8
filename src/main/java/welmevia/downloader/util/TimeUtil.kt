/*
 * Formats a millisecond duration as compact hours, minutes and seconds text.
 */
package welmevia.downloader.util

import java.util.concurrent.TimeUnit

object TimeUtil {

    fun formatDuration(millis: Long): String {

        var ms = millis

        val hrs = TimeUnit.MILLISECONDS.toHours(ms)
        ms -= TimeUnit.HOURS.toMillis(hrs)

        val min = TimeUnit.MILLISECONDS.toMinutes(ms)
        ms -= TimeUnit.MINUTES.toMillis(min)

        val sec = TimeUnit.MILLISECONDS.toSeconds(ms)

        val time = StringBuilder()

        // Leading zero units are dropped but inner ones kept: 3,725,000 ms gives "1h2m5s",
        // 3,600,000 gives "1h0m0s", and under one second gives "".
        if(hrs > 0) time.append("${hrs}h") // hours
        if(hrs > 0 || min > 0)  time.append("${min}m") // mins
        if(hrs > 0 || min > 0 || sec > 0) time.append("${sec}s") // secs

        return time.toString()
    }
}
