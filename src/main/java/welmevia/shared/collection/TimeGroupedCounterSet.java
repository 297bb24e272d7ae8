/*
 * Tallies events per key in consecutive time windows. Each date is floored by a TimeGrouper to its
 * window start, and a counter is kept under that start's milliseconds and then under the key.
 * Every key seen and the latest window start are also recorded, and that latest start bounds the
 * date iteration.
 */
package welmevia.shared.collection;

import welmevia.shared.util.TimeDelta;
import welmevia.shared.util.TimeGrouper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TimeGroupedCounterSet<K> {
    private final Set<K> keySet = new HashSet<K>();
    private final HashMap<Long, Map<K, TimeGroupedCounter<K>>> data = new HashMap<Long, Map<K, TimeGroupedCounter<K>>>();
    private final TimeGrouper grouper;
    /**
     * Latest window start in milliseconds; it begins at zero, so before any increment the date
     * iterators run up to the epoch.
     */
    private long max;

    public TimeGroupedCounterSet(Date startAt, TimeDelta windowSize) {
        grouper = new TimeGrouper(startAt, windowSize);
    }

    public TimeGroupedCounterSet(TimeDelta startAtDelta, TimeDelta windowSize) {
        grouper = new TimeGrouper(startAtDelta, windowSize);
    }


    public void increment(Date date, K key) {
        if (date == null) {
            // A null date is ignored and its key is not recorded.
            return;
        }
        Date floorDate = grouper.floor(date);
        if (floorDate.getTime() > max) {
            max = floorDate.getTime();
        }
        keySet.add(key);
        Map<K, TimeGroupedCounter<K>> groupData = data.get(floorDate.getTime());
        if (groupData == null) {
            groupData = new HashMap<K, TimeGroupedCounter<K>>();
            data.put(floorDate.getTime(), groupData);
        }
        TimeGroupedCounter<K> counter = groupData.get(key);
        if (counter == null) {
            counter = new TimeGroupedCounter<K>(floorDate, grouper.getWindowSize(), key);
            groupData.put(key, counter);
        }
        counter.increment();
    }

    public TimeGrouper getGrouper() {
        return grouper;
    }

    public Iterable<Date> iteratorDates() {
       return grouper.iterateTo(new Date(max));
    }

    public Iterable<Date> iteratorDatesReverse() {
        return grouper.iterateToReverse(new Date(max));
    }

    public Set<K> getKeys() {
        // Returns the live set, not a copy.
        return keySet;
    }

    public TimeGroupedCounter<K> getSummary(Date date, K key) {
        Date floor = grouper.floor(date);
        Map<K, TimeGroupedCounter<K>> groupData = data.get(floor.getTime());
        if (groupData != null) {
            TimeGroupedCounter<K> counter = groupData.get(key);
            if (counter != null) {
                return counter;
            }
        }
        // A window with no events gets a fresh zero counter that is not stored, so later
        // increments never reach it.
        return new TimeGroupedCounter<K>(floor, grouper.getWindowSize(), key);
    }

}
