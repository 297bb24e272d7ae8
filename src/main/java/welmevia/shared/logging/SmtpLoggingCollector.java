package welmevia.shared.logging;

import welmevia.shared.concurrent.DfTimer;
import welmevia.shared.concurrent.RunTask;
import welmevia.shared.util.TimeDelta;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * Triggering evaluator for SMTPAppender that batches events: an event at or
 * above the triggering level schedules an error from this class after a
 * delay, and that error triggers the mail.
 */
public class SmtpLoggingCollector implements TriggeringEventEvaluator {

    private static final Logger log = Logger.getLogger(SmtpLoggingCollector.class);
    /**
     * Length of one batch window: 5 minutes.
     */
    private static final TimeDelta delayDelta = new TimeDelta().addMinutes(5);
    private static final ReentrantLock lock = new ReentrantLock();
    private static final DfTimer timer = new DfTimer(SmtpLoggingCollector.class);
    /**
     * Static, so all instances share one pending batch and one timer.
     */
    private static volatile RunTask task = null;
    private static volatile String appname = "[unknown app]";

    public static void cancelTimer(){
        timer.shutdown();
    }
    public static void setAppName(String app){
        appname = app;
    }

    Level triggeringEventLevel = Level.ERROR;

    public Level getTriggeringEventLevel() {
        return this.triggeringEventLevel;
    }

    public void setTriggeringEventLevel(Level eventLevel) {
        this.triggeringEventLevel = eventLevel;
    }

    SMTPAppender appender;

    public void setSMTPAppender(SMTPAppender app) {
        appender = app;
    }
    
    public boolean isTriggeringEvent(LoggingEvent event) {
        
        // Only the batch-end error logged by the task below triggers the mail, whatever the
        // triggering level. Every other qualifying event just starts the timer, leaving
        // SMTPAppender to buffer events until then.
        if (event.getLoggerName().equals(getClass().getName()) && event.getLevel().equals(Level.ERROR)) {
            return true;
        }
        
        boolean isTriggering = event.getLevel().isGreaterOrEqual(triggeringEventLevel);
        
        
        if(!isTriggering){
            return false;
        }
        
        
        scheduleTask(event);

        return false;
    }

    public static void scheduleTask(final LoggingEvent event) {
        // Only one batch is pending at a time. Events during the window join it.
        if(task != null)
            return;
        // Digester events below FATAL never start a batch.
        if(event.getLoggerName().equals("org.apache.commons.digester.Digester") && !event.getLevel().equals(Level.FATAL))
            return;
        
        // A thread that loses the lock skips scheduling, because the holder schedules. Rechecking
        // task under the lock prevents two timers.
        if(lock.tryLock()){
            try{
                if(task == null){
                    task = new RunTask() {
                        @Override
                        public void run() {
                            SmtpLoggingCollector.log.error("end of batch time (" + appname + ")");
                            // Cleared after logging so that the next qualifying event starts a new
                            // batch.
                            task = null;
                        }
                    };
                    timer.executeOnce(delayDelta, task);
                }
            }finally{
                lock.unlock();
            }
        }
    }
}
