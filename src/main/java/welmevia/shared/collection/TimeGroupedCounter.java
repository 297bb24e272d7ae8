/*
 * Count for one key within one time window that starts at startTime and ends windowSize later;
 * increment and getCount are unsynchronized.
 */
package welmevia.shared.collection;

import welmevia.shared.util.DateUtil;
import welmevia.shared.util.TimeDelta;

import java.util.Date;

public class TimeGroupedCounter<K> {
    private final Date startTime;
    private final TimeDelta windowSize;
    private final K key;
    private int counter;

    public TimeGroupedCounter(Date startTime, TimeDelta windowSize, K key) {
        this.startTime = startTime;
        this.windowSize = windowSize;
        this.key = key;
    }

    @Override
    public String toString() {
        // Prints the key, the count with grouping separators, the start in ISO 8601, a plus sign
        // and the short form of the window.
        return String.format("%s %,d %s+%s", key, counter, DateUtil.toStringISO8601(startTime), windowSize.toStringShort());
    }

    public void increment() {
        counter++;
    }

    public int getCount() {
        return counter;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime(){
       return windowSize.addTo(startTime);
    }
    public TimeDelta getWindowSize() {
        return windowSize;
    }

    public K getKey() {
        return key;
    }
}
