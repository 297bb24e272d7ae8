/*
 * Copies every entry of its map onto each event it receives, through chained setProperty calls,
 * and writes no output of its own.
 */
package welmevia.shared.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sets the configured properties on every logging event passed to it,
 * using {@link LoggingEvent#setProperty(String, String)}.
 */
public class PropertySetterAppender extends AppenderSkeleton {

    private Map<String, String> properties = new HashMap<String, String>();

    public PropertySetterAppender setProperty(String key, Object value) {
        // A null value is ignored, so an existing entry for that key keeps its old value;
        // otherwise the value's toString replaces it.
        if (value != null) {
            this.properties.put(key, value.toString());
        }
        return this;
    }

    protected void append(LoggingEvent loggingEvent) {
        for (Map.Entry<String,String> entry : this.properties.entrySet()) {
            // Properties are set on the event object itself, so appenders that get this same event
            // afterwards can read them, for example the queueName check in DelayedBufferAppender.
            loggingEvent.setProperty(entry.getKey(), entry.getValue());
        }
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
