/*
 * Runs tasks on a fixed pool of named threads that has no queue of its own, so a task is rejected
 * whenever every thread is busy. A rejected "now" task runs on the caller's thread. A rejected
 * background task goes into a bounded side queue, and when that is full it too runs on the caller.
 * Pool threads empty the side queue after each task they finish. The two Executor adapters route
 * to these two paths.
 */
package welmevia.shared.concurrent;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DfExecutor {
    private final static Logger log = Logger.getLogger(DfExecutor.class);

    private final BlockingQueue<Runnable> backgroundQueue;
    private final ThreadPoolExecutor executor;
    private final String name;

    public DfExecutor(final String name, final int threadCount, final int backgroundQueueSize) {
        backgroundQueue = new ArrayBlockingQueue<Runnable>(backgroundQueueSize);
        // Core and maximum sizes are equal, so the keep-alive time never applies. The
        // SynchronousQueue holds nothing, which makes AbortPolicy reject as soon as no thread is
        // free.
        executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.DAYS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory(name, true), new ThreadPoolExecutor.AbortPolicy()) {
            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                // Drains on the pool thread that just finished, so queued background work waits
                // until some running task completes. A null poll means another worker emptied the
                // queue between the check and the poll.
                while (!backgroundQueue.isEmpty()) {
                    final Runnable otherRunnable = backgroundQueue.poll();
                    if (otherRunnable != null) {
                        otherRunnable.run();
                    }
                }
            }
        };
        this.name = name;
    }

    /**
     * Takes the background path, the same as executeBackground().
     */
    public void execute(Runnable runnable) throws RejectedExecutionException {
        execute(runnable, false);
    }

    public void executeNow(Runnable runnable) {
        execute(runnable, true);
    }

    public void executeBackground(Runnable runnable) {
        execute(runnable, false);
    }

    /**
     * For example, with 2 threads busy and a side queue of size 1: a background task is queued, a
     * second background task runs on the caller, and a now task always runs on the caller.
     */
    public void execute(final Runnable runnable, boolean now) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException ex) {
            if (now) {
                runnable.run();
            } else if (!backgroundQueue.offer(runnable)) {
                // no room for background Queue, then run now anyway
                runnable.run();
            }
        }
    }

    public Executor executorNow() {
        return new Executor() {
            @Override
            public void execute(Runnable runnable) {
                executeNow(runnable);
            }

            @Override
            public String toString() {
                return DfExecutor.this.toString();
            }
        };
    }

    public Executor executorBackground() {
        return new Executor() {
            @Override
            public void execute(Runnable runnable) {
                executeBackground(runnable);
            }

            @Override
            public String toString() {
                return DfExecutor.this.toString();
            }
        };
    }

    @Override
    public String toString() {
        return String.format("DfExecutor(%s)", name);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    public boolean isTerminating() {
        return executor.isTerminating();
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }
}
