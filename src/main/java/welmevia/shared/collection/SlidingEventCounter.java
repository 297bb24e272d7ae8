/*
 * Counts events inside a sliding time window. Each increment appends a timestamped node to a
 * singly linked list that runs from oldest to newest, trims over-age nodes from the head, and
 * counts the rest by walking the list. Every public method synchronizes on the instance.
 */
package welmevia.shared.collection;

import welmevia.shared.util.TimeDelta;

public class SlidingEventCounter {
    private static class Event {
        private Long timestamp = System.currentTimeMillis();
        private Event next;
    }

    private Event oldest;
    private Event newest;
    private final long maxAge;

    public SlidingEventCounter(TimeDelta delta) {
        this(delta.getMills());
    }

    public SlidingEventCounter(long maxAgeInMills) {
        this.maxAge = maxAgeInMills;
    }

    public synchronized int increment() {
        Event event = new Event();
        if (oldest == null) {
            oldest = event;
            newest = event;
            // The first event into an empty list needs no trim and counts as one.
            return 1;
        } else {
            newest.next = event;
            newest = event;
            trim(event.timestamp);
            return countEvents();
        }
    }

    public synchronized int count() {
        trim(System.currentTimeMillis());
        return countEvents();
    }

    private synchronized int countEvents() {
        int count = 0;
        Event current = oldest;
        while (current != null) {
            current = current.next;
            count++;
        }
        return count;
    }

    private synchronized void trim(long currentTimestamp) {
        // A node is dropped only when strictly older than maxAge: with maxAge 1000, an event at
        // time 0 survives a trim at 1000 and goes at 1001.
        while (oldest != null && currentTimestamp - oldest.timestamp > maxAge) {
            oldest = oldest.next;
        }
        if (oldest == null) {
            newest = null;
        }
    }
}
