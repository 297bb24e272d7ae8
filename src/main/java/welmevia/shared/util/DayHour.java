/*
 * Holds a time of day as hour and minute and turns it into a delay from a given moment. It parses
 * forms such as "9:30", "9:30am" or "3pm", checks bounds in the constructor and prints itself as
 * "HH:MM". Hour 24 is allowed only as 24:00.
 */
package welmevia.shared.util;

import welmevia.shared.serialization.old.DeserializeException;
import welmevia.shared.transform.Value;

import java.util.Calendar;
import java.util.Date;

@Value
public class DayHour {
    public static DayHour fromString(final String input) throws DeserializeException {
        return deserialize(input);
    }

    /**
     * Null or blank input returns null rather than throwing, and a NumberFormatException from any
     * number becomes a DeserializeException. "12:30am" gives 0:30 and "3:15pm" gives 15:15. A pm
     * hour above 12 goes past 24, and the constructor rejects it with IllegalArgumentException.
     */
    public static @Value DayHour deserialize(final String input) throws DeserializeException {
        if (input == null) {
            return null;
        }
        String hoursString = input.trim().toLowerCase();
        if (hoursString.length() == 0) {
            return null;
        }

        try {
            if (hoursString.endsWith("am")) {
                // 12am is midnight, hour 0.
                final int hours = Integer.parseInt(new SString(hoursString).substr(0, -2).head(":", true).trim().toString()) % 12;
                final int min = Integer.parseInt(new SString(hoursString).substr(0, -2).tail(":", false).trim().toStringOr("0"));
                return new DayHour(hours, min);

            } else if (hoursString.endsWith("pm")) {
                // The pm hour adds 12, and 12 + 12 = 24 is folded back to 12, noon.
                int hours = 12 + Integer.parseInt(new SString(hoursString).substr(0, -2).head(":", true).trim().toString());
                if (hours == 24) {
                    hours = 12;
                }
                final int min = Integer.parseInt(new SString(hoursString).substr(0, -2).tail(":", false).trim().toStringOr("0"));
                return new DayHour(hours, min);
            } else {
                final int hours = Integer.parseInt(new SString(hoursString).head(":", true).trim().toString());
                final int min = Integer.parseInt(new SString(hoursString).tail(":", false).trim().toStringOr("0"));
                return new DayHour(hours, min);
            }
        } catch (NumberFormatException ex) {
            throw new DeserializeException(ex);
        }
    }

    public @Value String toString() {
        return String.format("%02d:%02d", hour24, min);
    }

    private final int hour24;
    private final int min;

    /**
     * Values below 24 are whole hours; anything else is read as HHMM, so 930 gives 9:30 and 1745
     * gives 17:45. The value 24 itself takes the HHMM branch and yields 0:24.
     */
    public DayHour(final int hour24AndMin) {
        this(hourPart(hour24AndMin), minPart(hour24AndMin));
    }
    static int hourPart(final int hour24AndMin) {
        if (hour24AndMin < 24) {
            return hour24AndMin;
        }
        return hour24AndMin / 100;
    }
    static int minPart(final int hour24AndMin) {
        if (hour24AndMin < 24) {
            return 0;
        }
        return hour24AndMin % 100;

    }

    public DayHour(final int hour24, final int min) {
        this.hour24 = hour24;
        this.min = min;

        if (hour24 < 0 || hour24 > 24) {
            throw new IllegalArgumentException("Out of bounds hours: " + hour24);
        }

        if (min < 0 || min > 59) {
            throw new IllegalArgumentException("Out of bounds min: " + min);
        }

        if (hour24 == 24 && min != 0) {
            throw new IllegalArgumentException("Out of bounds hour:" + hour24 + " min: " + min);
        }
    }

    /**
     * Changes the given calendar in place and returns it; seconds and milliseconds are left as
     * they were.
     */
    public Calendar applyTo(final Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, hour24);
        cal.set(Calendar.MINUTE, min);
        return cal;
    }

    /**
     * Sets this time on now's own date and subtracts, so the result is negative once the time has
     * passed today: at 10:00, a DayHour of 09:00 gives minus one hour in milliseconds.
     */
    public long millsTillToday(final Date now) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        applyTo(calendar);
        return calendar.getTimeInMillis() - now.getTime();
    }

    public long millsTillNext(final Date now) {
        long time = millsTillToday(now);
        // A negative delay means the time has passed, so TimeDelta.DAY is added to reach
        // tomorrow's occurrence.
        if (time < 0l) {
            time = time + TimeDelta.DAY;
        }
        return time;
    }
}
