/*
 * Runs one task at a time on a single long-lived thread that is started in the constructor and
 * sleeps on a semaphore between tasks. run() hands it a task and returns at once, refusing while
 * one is running. waitToRun() first waits for the running task to end, and shutdown() wakes the
 * loop so it can exit.
 */
package welmevia.shared.concurrent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class CyclicThread {
    private final Thread thread;
    private final Semaphore semaphore = new Semaphore(0);
    private final ReentrantLock runLock = new ReentrantLock();
    private volatile Runnable task;
    private volatile boolean running = false;
    private volatile boolean shutdown = false;
    private volatile boolean done = false;

    public CyclicThread(String name) {
        thread = new DfThread(new RunLoop(), name);
        thread.start();
    }

    public CyclicThread(final String name, final Runnable runnable) {
        this(name);
        this.task = runnable;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isWaiting() {
        // Also true in the short gap after run() is called but before the loop picks the task up
        // is impossible, since running is set before the permit is released; it is true only
        // between tasks.
        return !running && !done;
    }

    public boolean isShutingDown() {
        return shutdown;
    }

    public boolean isDone() {
        return done;
    }

    public void shutdown() {
        this.shutdown = true;
        // The extra permit wakes a loop parked in acquireUninterruptibly so it can see the flag.
        semaphore.release();
    }

    public void run() {
        if (task == null) {
            throw new IllegalStateException(thread.getName() + " has no task");
        }

        run(task);
    }

    public synchronized void run(final Runnable task) {
        if (running) {
            throw new IllegalStateException(thread.getName() + ": Already Running a task");
        }
        this.task = task;
        // running is set before the permit is released, so the loop never sees a permit whose task
        // is not yet marked running.
        this.running = true;
        semaphore.release();
    }

    public void waitToRun() {
        waitToRun(task);
    }

    /**
     * The loop holds runLock while a task runs, so this blocks until the current task ends and
     * serializes callers among themselves. It does not wait for its own task to finish.
     */
    public void waitToRun(final Runnable task) {
        runLock.lock();
        try {
            run(task);
        } finally {
            runLock.unlock();
        }
    }

    private class RunLoop implements Runnable {
        @Override
        public void run() {
            try {
                // shutdown is checked between tasks and on each wake-up; shutdown() releases a loop
                // waiting on the semaphore.
                while (!shutdown) {
                    semaphore.acquireUninterruptibly();
                    // If a task was handed over before shutdown, running is still true and that
                    // task runs once before the while condition ends the loop.
                    if (shutdown && !running) {
                        break;
                    }
                    runLock.lock();
                    try {
                        // The task field is read at run time, so the latest task given to run() is
                        // the one executed.
                        CyclicThread.this.task.run();
                    } catch (RuntimeException e) {
                        // A RuntimeException goes to the thread's handler and the loop carries on;
                        // an Error ends the loop, and done is still set by the outer finally.
                        Thread.currentThread().getUncaughtExceptionHandler()
                                .uncaughtException(Thread.currentThread(), e);
                    } finally {
                        // Cleared before unlocking, so a waitToRun() caller that gets the lock
                        // sees the thread as idle.
                        running = false;
                        runLock.unlock();
                    }
                }
            } finally {
                done = true;
            }
        }
    }
}
