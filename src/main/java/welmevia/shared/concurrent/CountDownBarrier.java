/*
 * Lets a thread wait until as many releases have come in as latches were announced. addLatch()
 * counts expected releases, and releaseLatch() adds a semaphore permit. The await methods take
 * that many permits at once.
 */
package welmevia.shared.concurrent;

import welmevia.shared.util.TimeDelta;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class CountDownBarrier {
    private final static Logger log = Logger.getLogger(CountDownBarrier.class);

    private final Semaphore semaphore = new Semaphore(0);
    private final AtomicInteger counter = new AtomicInteger(0);

    public void addLatch() {
        counter.incrementAndGet();
    }

    public void releaseLatch() {
        semaphore.release();
    }

    public void await() {
        // The counter is zeroed before waiting, so latches added during the wait belong to the
        // next round. After three addLatch() calls and two releases, this blocks until the third
        // release.
        semaphore.acquireUninterruptibly(counter.getAndSet(0));
    }

    public boolean await(TimeDelta waitTime) throws InterruptedException {
        log.info(String.format("counter:%d semaphore:%d", counter.get(), semaphore.availablePermits()));
        final int count = counter.get();
        // Unlike the other waits, this reads the counter without zeroing it and subtracts only on
        // success. On timeout, tryAcquire takes no permits and the count stays for a later await.
        final boolean allTaken = semaphore.tryAcquire(count, waitTime.getTimeUnitQuantity(), waitTime.getTimeUnit());
        if (allTaken) {
            counter.addAndGet(-count);
        }
        return allTaken;
    }

    public void awaitInterruptibly() throws InterruptedException {
        semaphore.acquire(counter.getAndSet(0));
    }
}
