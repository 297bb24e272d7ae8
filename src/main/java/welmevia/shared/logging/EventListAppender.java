/*
 * Keeps every event at or above a level in an in-memory list for later inspection through
 * getEvents; close empties the list.
 */
package welmevia.shared.logging;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class EventListAppender extends AppenderSkeleton {

    private final List<LoggingEvent> eventList = new LinkedList<LoggingEvent>();

    private Level level = Level.ALL;

    public void setLevel(Level level) {
        // Passing null resets the threshold to ALL, so every event is kept again.
        if (level == null) {
            level = Level.ALL;
        }
        this.level = level;
    }

    protected void append(LoggingEvent loggingEvent) {
        if (loggingEvent.getLevel().isGreaterOrEqual(this.level)) {
            this.eventList.add(loggingEvent);
        }
    }

    /**
     * The live list is returned rather than a copy, so later appends and close are visible to the
     * caller.
     */
    public List<LoggingEvent> getEvents() {
        return this.eventList;
    }

    public void close() {
        this.eventList.clear();
    }

    public boolean requiresLayout() {
        return false;
    }

}
