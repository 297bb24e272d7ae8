/*
 * Represents an inclusive span between two dates and walks it in steps of one unit of a Calendar
 * field, days by default. Each iterator keeps its own Calendar, so several walks over one range do
 * not interfere.
 */
package welmevia.shared.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import kotlin.ranges.ClosedRange;

import org.jetbrains.annotations.NotNull;

public class DateRange implements ClosedRange<Date>, Iterable<Date> {

    /**
     * next() returns the current time, then advances the field by one. hasNext compares
     * milliseconds with end, so end is included when a step lands on it exactly.
     */
    public static class DateIterator implements Iterator<Date> {
        private final Calendar cal = Calendar.getInstance();
        private final long end;
        private final int step;

        public DateIterator( Date start, Date end, int step) {
            this.cal.setTime(start);
            this.end = end.getTime();
            this.step = step;
        }

        @Override
        public boolean hasNext() {
            return cal.getTime().getTime() <= end;
        }

        @Override
        public Date next() {
            final Date next = cal.getTime();
            cal.add(step, 1);
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    private final Date start;
    private final Date end;
    /**
     * A Calendar field constant such as DAY_OF_MONTH or HOUR_OF_DAY, not a count.
     */
    private int step = Calendar.DAY_OF_MONTH;

    public DateRange(Date start, Date end){
        this(start, end, Calendar.DAY_OF_MONTH);
    }

    public DateRange(Date start, Date end, int step) {
        this.start = start;
        this.end = end;
        this.step = step;
    }

    // Closed range
    public boolean contains(@NotNull Date date) {
        final long time = date.getTime();
        return start.getTime() <= time && time <= end.getTime();
    }

    @NotNull
    @Override
    public Date getEndInclusive() {
        return end;
    }

    @NotNull
    @Override
    public Date getStart() {
        return start;
    }

    @Override
    public boolean isEmpty() {
        // Empty only when start is after end, since the first step yields start itself.
        return !iterator().hasNext();
    }

    // Range
    public DateRange newStep(final int step) {
        return new DateRange(start, end, step);
    }

    // Iterator
    @NotNull
    @Override
    public Iterator<Date> iterator() {
        return new DateIterator(start, end, step);
    }
}
