/*
 * Log4j appender that accepts only events whose queueName property equals its own queue name, and
 * hands them to processEvents. With a positive frequency, a named timer drains the queue once each
 * period and passes the batch on. Otherwise every event is processed at once as a one-element
 * list. A FLUSH LOG QUEUE message drains the queue immediately, and close stops the timer before a
 * final drain.
 */
package welmevia.shared.logging;

import welmevia.shared.concurrent.DfTimer;
import welmevia.shared.concurrent.RunTask;
import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A timer-based buffer that collects the logging events of one queue and
 * processes them in batches.
 */
public abstract class DelayedBufferAppender extends AppenderSkeleton {

    public static final String PROPERTY_QUEUE_NAME = "queueName";
    public static final String PROPERTY_ACTION = "queueAction";
    public static final String PROPERTY_ACTION_SAVE = "save";
    public static final String FLUSH_LOG_QUEUE = "FLUSH LOG QUEUE";
    /**
     * The queue is unbounded and shared between the threads that append and the timer thread,
     * which is why a concurrent BlockingQueue is used.
     */
    private final BlockingQueue<LoggingEvent> queue = new LinkedBlockingQueue<LoggingEvent>();
    private final DfTimer timer;
    private final String queueName;

    public DelayedBufferAppender(TimeDelta frequency, String queueName) {
        // A frequency of zero or less leaves timer null, and append later checks for that null to
        // choose synchronous processing.
        if (frequency.getMills() > 0) {
            this.timer = new DfTimer("logwriter-" + queueName);
            this.timer.executeEvery(frequency, new RunTask() {
                @Override
                public void run() {
                    processQueue();
                }
            });
        } else {
            this.timer = null;
        }
        this.queueName = queueName;
    }

    @Override
    protected void append(LoggingEvent loggingEvent) {

        // The flush check runs before the queue-name filter, so a flush message drains this queue
        // whatever queue it was logged for. The flush event itself is never queued.
        if (FLUSH_LOG_QUEUE.equals(loggingEvent.getMessage())) {
            processQueue();
            return;
        }

        String eventQueueName = loggingEvent.getProperty(PROPERTY_QUEUE_NAME);
        if (!this.queueName.equals(eventQueueName)) {
            return;
        }

        if (this.timer == null) {
            processEvents(Collections.singletonList(loggingEvent));
        } else {
            this.queue.add(loggingEvent);
        }
    }

    public void processQueue() {
        // An empty queue returns early, so processEvents is never called with an empty list from
        // here.
        if (this.queue.isEmpty()) {
            return;
        }
        List<LoggingEvent> events = new ArrayList<LoggingEvent>(this.queue.size());
        // drainTo moves only the events present at that moment; events added concurrently stay
        // queued for the next run.
        this.queue.drainTo(events);
        processEvents(events);
    }

    /**
     * Where the magic happens, store/relay the events.
     */
    public abstract void processEvents(List<LoggingEvent> events);

    @Override
    public void close() {
        // The timer is shut down before the final drain, so close itself is the last call to
        // processQueue.
        if (this.timer != null) {
            this.timer.shutdown();
        }
        processQueue();
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void finalize() {
        super.finalize();
        close();
    }
}
