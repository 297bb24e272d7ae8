/*
 * Keeps a fixed set of runnables, each running on its own thread, and restarts any that stop.
 * start hands the list to a RunningThreadGroup. Its single-thread monitor executor first starts
 * the threads one by one, ten seconds apart. It then checks them every monitorTime and starts a
 * replacement for any that died or whose Statusable status reports not alive. start may succeed
 * only once per instance. shutdown releases join, blocks further thread starts and interrupts the
 * group's threads. setDaemon and setMonitorTime only affect a later start.
 */
package welmevia.shared.concurrent;

import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class KeepAliveThreadGroup {

    private static final Logger log = Logger.getLogger(KeepAliveThreadGroup.class);
    private final String name;
    private boolean daemon = false;
    private TimeDelta monitorTime = TimeDelta.seconds(30);
    private volatile RunningThreadGroup running = null;
    /**
     * Counted down only by shutdown, so join returns only after shutdown has been called, even
     * when every started thread has already finished.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    public KeepAliveThreadGroup(String name) {
        this.name = name;
    }

    public KeepAliveThreadGroup setMonitorTime(TimeDelta monitorTime) {
        this.monitorTime = monitorTime;
        return this;
    }

    public KeepAliveThreadGroup setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public KeepAliveThreadGroup run(Runnable... runnables) {
        return start(Arrays.asList(runnables));
    }

    public synchronized KeepAliveThreadGroup start(List<? extends Runnable> runnables) {
        if (running != null) {
            throw new IllegalStateException("Already Running");
        }
        running = new RunningThreadGroup(name, daemon, monitorTime, runnables);
        return this;
    }

    /**
     * May be called before start. It then only releases join, and a later start still creates and
     * runs a group.
     */
    public synchronized void shutdown() {
        shutdownLatch.countDown();
        if (running != null) {
            running.shutdown();
        }
    }

    /**
     * Only the thread currently in slot 0 is joined, and only if it has been started. With zero
     * runnables, or before start, this returns right after shutdown.
     */
    public void join() throws InterruptedException {
        shutdownLatch.await();
        Thread first = running == null || running.threads.length == 0 ? null : running.threads[0];
        if (first != null) {
            first.join();
        }
    }

    public List<Thread> getThreads() {
        if (running == null) {
            return Collections.emptyList();
        }
        return running.getThreads();
    }

    public List<? extends Runnable> getRunnables() {
        if (running == null) {
            return Collections.emptyList();
        }
        return running.getRunnables();
    }

    /**
     * Wraps each initially started runnable so that its end, whether normal or by any Throwable,
     * is logged at error level under a name such as group_0. The Throwable is logged, not
     * rethrown.
     */
    static class LoggingRunnable implements Runnable {

        final String name;
        final Runnable inner;

        public LoggingRunnable(String name, Runnable inner) {
            this.name = name;
            this.inner = inner;
        }

        @Override
        public void run() {
            try {
                inner.run();
                log.error(String.format("Runnable(%s) is exiting, done\n inner runnable: %s",
                        name,
                        inner));
            } catch (Throwable th) {
                log.error(String.format("Runnable(%s) is exiting, exception\n inner runnable: %s",
                        name,
                        inner),
                        th);
            }
        }

        public String toString() {
            return String.format("Runnable(%s)->%s", name, inner);
        }

    }

    static class RunningThreadGroup {

        private final NamedThreadFactory threadFactory;
        /**
         * Slot i holds the current thread for runnables.get(i). It stays null until the startup
         * loop reaches it and is replaced in place when the monitor restarts it.
         */
        private final Thread[] threads;
        private final List<? extends Runnable> runnables;
        private final ScheduledExecutor timer;
        private boolean stopped = false;

        public RunningThreadGroup(String name,
                boolean daemon,
                TimeDelta monitorTime,
                List<? extends Runnable> runnables) {
            threadFactory = new NamedThreadFactory(name, daemon);

            this.runnables = runnables;
            threads = new Thread[runnables.size()];
            timer = new ScheduledExecutor(name + "-thread-monitor", 1);
            // All starting happens on the monitor executor thread, so the constructor returns at
            // once. With three runnables, threads 0, 1 and 2 start at about 0, 10 and 20 seconds.
            timer.execute(() -> {
                log.debug(String.format("Starting ThreadPool(%s)", threadFactory.getName()));

                for (int i = 0; i < threads.length; i++) {
                    Thread thread = threadFactory.newThread(new LoggingRunnable(name + "_" + i, runnables.get(i)));
                    log.debug(String.format("String Thread(%s %s/%s)",
                            threadFactory.getName(),
                            i + 1,
                            threads.length));

                    // Inside the lambda, this is the RunningThreadGroup, so this block and
                    // shutdown share one lock. A thread is therefore either started and recorded
                    // before shutdown interrupts the group, or never started at all.
                    synchronized (this) {
                        if (stopped) {
                            return;
                        }
                        thread.start();
                        threads[i] = thread;
                    }
                    if (i + 1 < threads.length) {
                        TimeDelta.seconds(10).sleep();
                    }
                }
                log.debug(String.format("Starting ThreadPool(%s) DONE", threadFactory.getName()));

                // Scheduled only after every slot is filled. The first check runs one monitorTime
                // after startup finishes, because a null initial delay falls back to the period.
                timer.executeEvery(monitorTime, () -> {
                    for (int i = 0; i < threads.length; i++) {
                        if (threads[i] != null) {
                            if (!threads[i].isAlive()) {
                                log.error(threads[i].getName() + " is dead, RIP\n runnable " + runnables.get(i));
                                // Replacement threads run the bare runnable, not a
                                // LoggingRunnable, and take the next number from the same factory.
                                threads[i] = threadFactory.newThread(runnables.get(i));
                                threads[i].start();
                            } else if (runnables.get(i) instanceof Statusable) {
                                Statusable statusable = (Statusable) runnables.get(i);
                                Statusable.Status status = statusable.getStatus();
                                if (status != null && !status.isAlive()) {
                                    threads[i] = threadFactory.newThread(runnables.get(i));
                                    threads[i].start();
                                }
                            }
                        }
                    }
                });
            });
        }

        public List<? extends Runnable> getRunnables() {
            return runnables;
        }

        public List<Thread> getThreads() {
            ArrayList<Thread> threadList = new ArrayList<>(threads.length);
            for (Thread t : Arrays.asList(threads)) {
                if (t != null) {
                    threadList.add(t);
                }
            }
            return threadList;
        }

        /**
         * Interrupts every thread in the factory's group, replacements included, then stops the
         * monitor executor so no more restarts are scheduled.
         */
        public void shutdown() {
            synchronized (this) {
                stopped = true;
                threadFactory.getGroup().interrupt();
            }
            timer.shutdown();
        }

    }
}
