package welmevia.shared.util;

import java.util.Date;

/**
 * Denotes a Date that can calculate itself 
 * based off the current date.
 */
public interface FutureDate {
    /**
     * Each call computes the date from the current date.
     */
    public Date toDate();
}
