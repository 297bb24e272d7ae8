/*
 * Generates the start times of fixed-size time windows, from a start date passed through the
 * window size's floor. The forward iterator steps by windowSize.getMills() from that start, and
 * the reverse one steps back from a given end. The default iteration runs up to the current time,
 * taken when iterator() is called. Each call to iterator() makes a fresh counter, so the Iterables
 * can be walked more than once.
 */
package welmevia.shared.util;

import java.util.Date;
import java.util.Iterator;

public class TimeGrouper implements Iterable<Date> {

    public TimeGrouper(Date startAt, TimeDelta windowSize) {
        this.startAt = windowSize.floor(startAt.getTime());
        this.windowSize = windowSize;
    }

    public TimeGrouper(TimeDelta startAtAgo, TimeDelta windowSize) {
        this(startAtAgo.abs().invert().addToNow(), windowSize);
    }

    @Override
    public String toString() {
        return String.format("%s+%s",
            DateUtil.toStringISO8601(startAt),
            windowSize.toStringShort()
        );
    }

    public Date getStartAt() {
        return startAt;
    }

    public TimeDelta getWindowSize() {
        return windowSize;
    }

    public Date floor(Date input) {
        return windowSize.floor(input);
    }

    @Override
    public Iterator<Date> iterator() {
        return iterateTo(new Date()).iterator();
    }

    /**
     * Starts at end itself, without flooring it, and continues while one more step back stays
     * after startAt. With start 0, window 10 and end 35 it gives 35, 25 and 15.
     */
    public Iterable<Date> iterateToReverse(final Date end) {
        return new Iterable<Date>() {
            @Override
            public Iterator<Date> iterator() {
                return new Iterator<Date>() {

                    @Override
                    public boolean hasNext() {
                        return ((time - windowSize.getMills()) > startAt.getTime());
                    }

                    @Override
                    public Date next() {
                        Date date = new Date(time);
                        time -= windowSize.getMills();
                        return date;
                    }

                    @Override
                    public void remove() {
                    }

                    Long time = end.getTime();
                };
            }
        };
    }

    /**
     * Yields only starts whose full window ends strictly before end. With start 0, window 10 and
     * end 35 it gives 0, 10 and 20; with end 30 it stops after 10, since 20 + 10 is not below 30.
     */
    public Iterable<Date> iterateTo(final Date end) {
        return new Iterable<Date>() {
            @Override
            public Iterator<Date> iterator() {
                return new Iterator<Date>() {

                    @Override
                    public boolean hasNext() {
                        return ((time + windowSize.getMills()) < end.getTime());
                    }

                    @Override
                    public Date next() {
                        Date date = new Date(time);
                        time += windowSize.getMills();
                        return date;
                    }

                    @Override
                    public void remove() {
                    }

                    Long time = startAt.getTime();
                };
            }
        };
    }

    private final Date startAt;
    private final TimeDelta windowSize;
}
