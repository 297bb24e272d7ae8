package welmevia.shared.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Truncation of a date to a period; dates within the same period give the same string.
 */
public enum DateTrunc {
    DAY("yyyy-MM-dd"),
    HOUR("yyyy-MM-dd'T'HH");

    private final String format;

    DateTrunc(String format) {
        this.format = format;
    }

    public String toString(Date date) {
        return new SimpleDateFormat(format).format(date);
    }
}
