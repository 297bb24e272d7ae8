/*
 * Runs each work item as a task on a ThreadPoolExecutor, wrapped in a Runner that calls doWork and
 * resubmits itself on failure. The constructor queues a first task that fetches items via loadWork
 * and adds them. Retry is decided by onExceptionCanRetry, and onFailure handles items past the
 * limit.
 */
package welmevia.shared.concurrent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Executor-backed work queue that retries failed items until the retry limit is reached.
 *
 * @param <T> type of work item
 */
public abstract class WorkQueue<T> {
    private static final Logger log = Logger.getLogger(WorkQueue.class);
    final String name;
    private final ThreadPoolExecutor executor;
    private volatile int maxAttempts = 3;

    public WorkQueue(String name, ThreadPoolExecutor executor) {
        this.name = name;
        this.executor = executor;
        // Loading runs on the executor, not the caller; a failure is only logged, so the queue
        // simply starts empty.
        this.executor.submit(() -> {
            try {
                List<T> items = loadWork();
                addAll(items);
            } catch (Exception ex) {
                log.error("WorkQueue(" + name + ").load failure", ex);
            }
        });
    }

    public WorkQueue(String name, int queueSize, int threadMin, int threadMax) {
        this(name, Executors.queueSize(queueSize).build(threadMin, threadMax, name));
    }

    public final void submit(Runnable runnable) {
        executor.submit(runnable);
    }

    public final void addAll(Collection<T> items) {
        for (T item : items) {
            add(item);
        }
    }

    public final void add(T item) {
        executor.submit(new Runner(item));
    }

    public List<T> loadWork() throws Exception {
        return Collections.emptyList();
    }

    public abstract void doWork(T item) throws Exception;

    protected boolean onExceptionCanRetry(T item, int attempts, Exception ex) {
        return attempts < maxAttempts;
    }

    protected void onFailure(T item, int attempts, Exception ex) {
        log.warn("Failed: " + ex, ex);
    }

    /**
     * Counts tasks waiting in the executor's queue, including pending retries and runnables from
     * submit, but not running ones.
     */
    public final int size() {
        return executor.getQueue().size();
    }

    class Runner implements Runnable {
        private final T item;
        private int attempts = 0;

        private Runner(T item) {
            this.item = item;
        }

        @Override
        public void run() {
            // attempts lives on this Runner, so it counts every run of one item; with maxAttempts
            // 3, failures on attempts 1 and 2 resubmit and the third goes to onFailure.
            attempts++;
            try {
                doWork(item);
            } catch (Exception ex) {
                if (onExceptionCanRetry(item, attempts, ex)) {
                    // The same Runner goes to the back of the executor queue, carrying its attempt
                    // count.
                    executor.submit(this);
                } else {
                    onFailure(item, attempts, ex);
                }
            }
        }
    }
}
