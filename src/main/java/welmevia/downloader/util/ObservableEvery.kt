/*
 * Emits the current time in milliseconds to listeners on each timer tick, every everySeconds
 * seconds; the last argument is just that time minus 5.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.Observable
import java.util.Timer

class ObservableEvery(timer: Timer, everySeconds: Int) : Observable<Long> {
    val listeners = ObserverList<Long>()

    override fun onChange(f: (last: Long, current: Long) -> Unit) {
        listeners.add(f)
    }

    init {
        timer.runEvery(everySeconds * 1000L) {
            val time = System.currentTimeMillis()
            listeners.notify(time - 5, time)
        }
    }
}
