/*
 * Runs a pool of background threads that drain one shared blocking queue through the subclass's
 * doWork, resizing between core and max. add offers items and re-measures the queue size. The
 * measure's hooks start a thread when the queue passes the threshold or no thread runs, and ask
 * the oldest worker to stop when the queue empties. Workers loop on doWork, re-measure after each
 * round and stop themselves when idle. The worker set and pool count change only under one lock,
 * and a worker's cleanup refills the pool if it falls below core.
 */
package welmevia.shared.concurrent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ThreadPoolQueue<T> {

    /**
     * Hooks on the queue-size measure: an increase asks for a thread once the queue holds more
     * than queueSizeThreshold items or no thread runs, and a decrease to zero asks one thread to
     * stop. With the default threshold of 10, reaching 11 queued items requests a thread.
     */
    private final LazyIntMeasure sizeMeasure = new LazyIntMeasure(0) {
        public Integer measure() {
            return queue.size();
        }

        public void onIncrease(Integer last, Integer current) {
            if (current > queueSizeThreshold || currentPoolSize < 1) {
                addThread();
            }
        }

        public void onDecrease(Integer last, Integer current) {
            if (current == 0) {
                removeThread();
            }
        }
    };
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Insertion order is kept, so removeThread picks the oldest worker still in the set.
     */
    private final Set<Worker> workers = new LinkedHashSet<>(); // guarded by lock
    private final BlockingQueue<T> queue;
    private final NamedThreadFactory threadFactory;
    private QueueFullHandler queueFullHandler;
    /**
     * Copied from workers.size() after each change made under the lock; volatile so the hooks and
     * workers can read it without the lock.
     */
    private volatile int currentPoolSize = 0;
    private volatile int corePoolSize = 1;
    private volatile int maxPoolSize = 5;
    private volatile int queueSizeThreshold = 10;

    public ThreadPoolQueue(String name) {
        this.threadFactory = NamedThreadFactory.background(name);
        this.queue = new LinkedBlockingQueue<>();
    }

    public ThreadPoolQueue(String name, int fixedQueueSize) {
        this.threadFactory = NamedThreadFactory.background(name);
        this.queue = new ArrayBlockingQueue<>(fixedQueueSize);
    }

    public final ThreadPoolQueue<T> setQueueFullHandler(QueueFullHandler handler) {
        if (handler == null)
            throw new NullPointerException("Handler cannot be null");
        this.queueFullHandler = handler;
        return this;
    }

    public final ThreadPoolQueue<T> setQueueFullThrowException() {
        setQueueFullHandler(new QueueFullHandler() {
            @Override
            public <T> void onQueueFull(ThreadPoolQueue<T> queue, T item) throws QueueFullException {
                throw new QueueFullException("Queue is full:" + threadFactory.getName());
            }
        });
        return this;
    }

    public final ThreadPoolQueue<T> setPoolSizes(int core, int max) {
        corePoolSize = core;
        maxPoolSize = max;
        return this;
    }

    public final ThreadPoolQueue<T> setThreadAddThreshold(int sizeToAddThread) {
        this.queueSizeThreshold = sizeToAddThread;
        return this;
    }

    public final int getThreadAddThreshold() {
        return queueSizeThreshold;
    }

    public final int size() {
        return sizeMeasure.get();
    }

    public final boolean isEmpty() {
        return queue.isEmpty();
    }

    public final BlockingQueue<T> getQueue() {
        return queue;
    }

    public final int getThreadPoolSize() {
        return currentPoolSize;
    }

    public final int getThreadPoolCoreSize() {
        return corePoolSize;
    }

    public final int getThreadPoolMaxSize() {
        return maxPoolSize;
    }

    public final void add(T item) throws InterruptedException, QueueFullException {
        // offer does not block; on a full bounded queue the handler decides, and the item is
        // neither queued nor measured.
        boolean added = queue.offer(item);
        if (!added) {
            queueFullHandler.onQueueFull(this, item);
            return;
        }
        sizeMeasure.updateMessure();
    }

    public final boolean addThread() {
        // tryLock makes a concurrent resize give up and return false instead of waiting;
        // cleanupCurrentThread calls this while already holding the lock, which the reentrant lock
        // allows.
        if (lock.tryLock()) {
            try {
                if (currentPoolSize < maxPoolSize) {
                    Worker worker = new Worker();
                    Thread thread = threadFactory.newThread(worker);
                    workers.add(worker);
                    // The worker is registered before its thread starts, so its own cleanup always
                    // finds it in the set.
                    currentPoolSize = workers.size();
                    thread.start();
                    return true;
                }
            } finally {
                lock.unlock();
            }
        }
        return false;
    }

    public final void removeThread() {
        if (lock.tryLock()) {
            try {
                if (currentPoolSize > corePoolSize) {
                    Worker worker = workers.iterator().next();
                    // Only a signal: the worker stays counted until its loop ends and cleanup
                    // removes it, so calls made before then signal the same worker again.
                    worker.sendStopSignal();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public final void cleanupCurrentThread(Worker worker) {
        lock.lock();
        try {
            if (workers.remove(worker)) {
                currentPoolSize = workers.size();
                // Refills the pool when an exiting worker drops it below core, e.g. core 1 with
                // the only worker interrupted gives 0 < 1 and a new thread.
                if (currentPoolSize < corePoolSize) {
                    addThread();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public abstract boolean doWork(BlockingQueue<T> workQueue) throws InterruptedException;

    private class Worker implements Runnable {
        private volatile boolean inRunMode = true;


        /**
         * Stops the thread (cooperatively) that runs multiple tasks.
         */
        public void sendStopSignal() {
            inRunMode = false;
        }


        /**
         * Keeps calling doWork until stopped; stops itself after repeated idle rounds
         * while the pool is above its core size.
         */
        public void run() {
            try {
                int noWorkCount = 0;
                while (inRunMode) {
                    boolean didWork = doWork(queue);
                    sizeMeasure.updateMessure();
                    if (didWork) {
                        noWorkCount = 0;
                    } else {
                        noWorkCount++;
                    }
                    // After four consecutive idle rounds (count above 3), while the pool exceeds
                    // core, the worker stops itself so an idle pool shrinks toward core.
                    if (noWorkCount > 3 && currentPoolSize > corePoolSize) {
                        sendStopSignal();
                    }

                }
            } catch (InterruptedException e) {
            } finally {
                // Runs however the loop ends, keeping the set and currentPoolSize in step with the
                // live workers.
                cleanupCurrentThread(this);
            }
        }
    }

    public interface QueueFullHandler {
        <T> void onQueueFull(ThreadPoolQueue<T> queue, T item) throws QueueFullException;
    }
}
