package welmevia.shared.concurrent;

import welmevia.shared.util.TimeDelta;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps a FutureTask around a Runnable or a Callable, keeps the original for inspection, and tells
 * a Listener before and after each run. runStarted records when a run began and is reset to 0
 * afterwards, which drives isRunning() and getRuntime(). The Future methods forward to the inner
 * FutureTask.
 */
public class DfFutureTask<T> implements Future<T>, Runnable {
    private final Runnable runnable;
    private final T runnableResult;
    private final Callable<T> callable;

    private final FutureTask<T> futureTask;

    private final Listener listener;

    /**
     * 0 means no run is in progress; run() sets it to the start time in milliseconds and resets it
     * in finally.
     */
    private volatile long runStarted = 0;

    public DfFutureTask(Runnable runnable, T result, Listener listener) {
        this.runnable = runnable;
        runnableResult = result;
        callable = null;

        this.futureTask = new FutureTask<T>(runnable, result);
        this.listener = listener;
    }

    public DfFutureTask(Callable<T> callable, Listener listener) {
        this.runnable = null;
        runnableResult = null;
        this.callable = callable;

        this.futureTask = new FutureTask<T>(callable);
        this.listener = listener;
    }

    @Override
    public String toString() {
        if (runnable != null) {
            return runnable.toString();
        } else {
            return callable.toString();
        }
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public T getRunnableResult() {
        return runnableResult;
    }

    public Callable<T> getCallable() {
        return callable;
    }

    public boolean isRunning() {
        return runStarted != 0;
    }

    public TimeDelta getRuntime() {
        // Copied once so the zero check and the duration use the same value even if run() resets
        // the field meanwhile.
        final long runStarted = this.runStarted;
        if (runStarted == 0) {
            return new TimeDelta(0);
        }
        return TimeDelta.toNow(runStarted);
    }

    @Override
    public boolean isCancelled() {
        return futureTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return futureTask.isDone();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return futureTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return futureTask.get();
    }

    @Override
    public T get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return futureTask.get(timeout, timeUnit);
    }

    @Override
    public void run() {
        runStarted = System.currentTimeMillis();
        try {
            listener.onBeforeRun(this);
            // FutureTask.run() stores the task's own exception in the future instead of throwing
            // it, so a failing task still reaches onAfterRun with null and its error is seen only
            // through get().
            futureTask.run();
            listener.onAfterRun(this, null);
        } catch (RuntimeException ex) {
            listener.onAfterRun(this, ex);
        } finally {
            runStarted = 0;
        }
    }


    public static interface Listener {
        /**
         * Listener that does nothing, for callers that need no callbacks.
         */
        public final static Listener NULL = new Listener() {
            @Override
            public void onBeforeRun(DfFutureTask task) {

            }

            @Override
            public void onAfterRun(DfFutureTask task, Exception ex) {

            }
        };

        public void onBeforeRun(DfFutureTask task);

        public void onAfterRun(DfFutureTask task, Exception ex);
    }
}
