package welmevia.shared.collection;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.TimeDelta;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * utility for breaking out of a loop based on an exception.
 * This is to prevent endless looping when the same exception keeps occurring.
 *
 * This class is thread safe
 */
public class ExceptionBreaker {
    @SuppressWarnings("UnusedDeclaration")
    private static final Logger log = Logger.getLogger(ExceptionBreaker.class);
    private final String name;
    private final Set<Class> excludedClasses;
    private final TimeDelta attemptDelay;
    private final int maxFailures;
    private volatile Throwable lastEx;
    private volatile int counter;
    private volatile long lastAttempt;
    private volatile boolean manualBlocked;
    
    // By default, it is disabled until someone enables it
    private volatile boolean disabled = true;

    /**
     *
     * @param name
     * @param attemptDelay
     * @param maxFailures
     * @param excludedClasses You can exclude certain classes of exceptions. For example, if you expect a TimeoutException, just exclude that class
     */
    public ExceptionBreaker(String name, TimeDelta attemptDelay, int maxFailures, Set<Class> excludedClasses) {
        this.name = name;
        this.attemptDelay = attemptDelay;
        this.maxFailures = maxFailures;
        this.excludedClasses = excludedClasses;

        AssertUtil.assertNotNull(attemptDelay, "AttemptDelay is null for " + name);
        AssertUtil.assertNotNull(excludedClasses, "ExcludedClasses is null for " + name);
    }

    public boolean isRunnable() {
        if (disabled) {
            return true;
        }

        if (manualBlocked) {
            return false;
        }

        // When blocked by failures, one caller is let through per attemptDelay.
        if (isBlocked()) {
            long currentTime = System.currentTimeMillis();

            // If time exceed, only ONE will run. We need to make sure when we reset the timer it only runs once
            boolean runnable;

            // The expiry check and the timestamp update share one lock, so two threads seeing the
            // expired delay do not both run.
            synchronized (this) {
                // Strictly greater: with a 5000 ms delay and the last attempt at t, running
                // resumes at t + 5001.
                runnable = (currentTime - lastAttempt > attemptDelay.getMills());

                if (runnable) {
                    lastAttempt = System.currentTimeMillis();
                }
            }

            return runnable;
        }

        return true;
    }

    public boolean isBlocked() {
        // A maxFailures of 0 or less blocks as soon as the breaker is enabled, before any failure.
        return (manualBlocked || counter >= maxFailures);
    }

    public boolean isBlockedManually() {
        return manualBlocked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Counts consecutive failures of exactly the same class, so subclasses count as different.
     * Another class restarts the count at 1. Null or an excluded class resets it to 0. Returns
     * whether the breaker is now blocked.
     */
    public synchronized boolean apply(Throwable ex) {
        if(disabled) {
            return false;
        }

        boolean wasBlocked = isBlocked();

        // null means reset
        if (ex == null || excludedClasses.contains(ex.getClass())) {
            counter = 0;
        } else if(lastEx != null && lastEx.getClass().equals(ex.getClass())){
            counter++;
        } else {
            counter = 1;
        }

        boolean blocked = isBlocked();

        if (!wasBlocked && blocked) {
            log.error(String.format("%s is blocked by EX:%s", name, ReflectUtil.toClassName(ex)));
        } else if (wasBlocked && !blocked) {
            log.error(String.format("%s is reset, this is GOOD", name));
        }

        // Set on every apply, so the retry delay runs from the latest result.
        lastAttempt = System.currentTimeMillis();
        lastEx = ex;

        return blocked;
    }

    @SuppressWarnings("UnusedDeclaration")
    public synchronized void setManuallyBlocked() {
        log.error(String.format("%s is manually blocked", name));
        manualBlocked = true;
    }

    @SuppressWarnings("UnusedDeclaration")
    public synchronized void reset() {
        log.error(String.format("%s is manually reset, this is GOOD", name));

        manualBlocked = false;
        counter = 0;
        lastEx = null;
    }

    /**
     * Enabling or disabling also clears the manual block, the count and the last exception.
     */
    public synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
        manualBlocked = false;
        counter = 0;
        lastEx = null;
    }

    public Date getLastAttempt() {
        long lastAttemptLocal = lastAttempt;

        // 0 means apply has never run.
        if (lastAttemptLocal == 0) {
            return null;
        }

        return new Date(lastAttemptLocal);
    }

    public TimeDelta getRetryDelay() {
        return attemptDelay;
    }

    public Throwable getLastException() {
        return lastEx;
    }

    public int getCount() {
        return counter;
    }

    public int getMaxCount() {
        return maxFailures;
    }

}
