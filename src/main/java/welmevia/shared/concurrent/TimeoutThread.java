package welmevia.shared.concurrent;

import welmevia.shared.util.FatalException;
import welmevia.shared.util.TimeDelta;

/**
 * The work runs inside the constructor, so subclass fields are not yet initialized when run()
 * executes.
 */
public abstract class TimeoutThread {
    private final String name;
    private final String desc;
    private volatile boolean runnerCompleted = false;
    private volatile boolean runnerDone = false;

    private volatile Exception runnerEx = null;


    /**
     * @param name thread name
     * @throws InterruptedException if interrupted while waiting for timeout thread to finish
     */
    public TimeoutThread(String name) throws InterruptedException {
        this(name, name, ThreadTimeout.getRemaining());
    }

    /**
     * @param name thread name
     * @param desc error message
     * @throws InterruptedException if interrupted while waiting for timeout thread to finish
     */
    public TimeoutThread(String name, String desc) throws InterruptedException {
        this(name, desc, ThreadTimeout.getRemaining());
    }

    /**
     * @param name    thread name
     * @param timeout timeout
     * @throws InterruptedException if interrupted while waiting for timeout thread to finish
     */
    public TimeoutThread(String name, TimeDelta timeout) throws InterruptedException {
        this(name, name, timeout);
    }

    /**
     * @param name    thread name
     * @param desc    error message
     * @param timeout timeout
     * @throws InterruptedException if interrupted while waiting for timeout thread to finish
     */
    public TimeoutThread(String name, String desc, TimeDelta timeout) throws InterruptedException {
        this.name = name;
        this.desc = desc;
        // With no limit, run() executes inline on the calling thread.
        if (timeout == null || TimeDelta.ZERO.equals(timeout)) {
            new Runner().run();
        } else {
            Thread thread = new DfThread(new Runner(), name);
            thread.start();

            // Wait for thread to complete the task, or time out without blocking in occurance
            // of timeout.
            try {
                // join only waits. On timeout the runner is interrupted, though isDone stays false
                // until it finishes.
                thread.join(timeout.getMills());
                if (thread.isAlive()) {
                    thread.interrupt();
                }
            } catch (InterruptedException ex) {
                // The catch clears the caller's interrupt flag. It is set again before rethrowing,
                // after the hook runs and the runner is interrupted.
                onInterrupt();
                thread.interrupt();
                Thread.currentThread().interrupt();
                throw ex;
            }
        }
    }

    public class Runner implements Runnable {
        public void run() {
            try {
                TimeoutThread.this.run();
                // Set only on a normal return. An InterruptedException or an Error leaves it
                // false, and isTimeout reports that once the runner is done.
                runnerCompleted = true;
            } catch (InterruptedException ex) {
                // ignore. Expected when timemout is occurred
            } catch (Exception ex) {
                // A failure still counts as completed, so it reports as an exception rather than a
                // timeout.
                runnerEx = ex;
                runnerCompleted = true;
            } finally {
                runnerDone = true;
            }
        }
    }

    public boolean hasError() {
        return isTimeout() || hasException();
    }

    /**
     * Call only when hasError is true. Otherwise this throws FatalException. A matching exception
     * is returned for the caller to throw; a RuntimeException is rethrown, and any other exception
     * is wrapped.
     */
    public final <E extends Exception> E castError(Class<E> exType) throws RuntimeException {
        if (runnerEx == null) {
            if (isTimeout()) {
                throw new TimedOutException(desc);
            }
            throw new FatalException(name + " is misused");
        }

        if (exType.isInstance(runnerEx)) {
            return exType.cast(runnerEx);
        }

        if (runnerEx instanceof RuntimeException) {
            throw (RuntimeException) runnerEx;
        }

        throw new RuntimeException(runnerEx);
    }

    public final Exception getException() {
        return runnerEx;
    }

    public boolean hasException() {
        return runnerEx != null;
    }

    /**
     * @return true if the task stopped without completing, or was still running at the timeout
     */
    public final boolean isTimeout() {
        // The constructor returns only once the runner is done or the timeout has passed, so a
        // task that has not completed by then has timed out.
        return !runnerCompleted;
    }

    public final boolean isDone() {
        return runnerDone;
    }

    public void onInterrupt() {
    }

    public abstract void run() throws Exception;

}
