/*
 * Runs a callable on an executor and resubmits it when it fails, up to maxAttempts runs in total,
 * exposing the current attempt through the Future interface. Each attempt is a new FutureTask
 * whose done hook decides whether to retry. get, cancel and isCancelled act on whichever attempt
 * is current when called. isDone becomes true only once no retry will follow.
 */
package welmevia.shared.concurrent;

import welmevia.shared.predicate.Block;
import welmevia.shared.predicate.CallableBlock;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RetryFuture<T> implements Future<T> {

    private final Executor executor;
    private final Callable<T> callable;
    private final int maxAttempts;
    private int attempts = 0;
    private FutureTask<T> future;
    private volatile boolean done = false;

    public RetryFuture(Executor executor, Block block) {
        this(executor, new CallableBlock(block));
    }

    public RetryFuture(Executor executor, Block block, int maxAttempts) {
        this(executor, new CallableBlock(block), maxAttempts);
    }

    public RetryFuture(Executor executor, Callable<T> callable) {
        this(executor, callable, 3);
    }

    public RetryFuture(Executor executor, Callable<T> callable, int maxAttempts) {
        this.executor = executor;
        this.callable = callable;
        this.maxAttempts = maxAttempts;
        // Work starts from the constructor, so the first attempt may run before the caller holds
        // the object.
        tryRun();
    }

    /**
     * Counts the attempt before submitting it. With the default of 3, attempts go 1, 2, 3, and a
     * third failure ends retrying because 3 < 3 is false.
     */
    private void tryRun() {
        this.future = new FutureTask<T>(callable) {
            @Override
            public void done() {
                onRunnableDone();
            }
        };
        attempts++;
        executor.execute(future);
    }

    /**
     * Runs on the thread that finished the task, so future.get returns at once here. A cancelled
     * attempt is never retried.
     */
    private void onRunnableDone() {
        try {
            future.get();
            done = true;
        } catch (ExecutionException ex) {
            if (!future.isCancelled() && attempts < maxAttempts) {
                tryRun();
            } else {
                done = true;
            }
        } catch (CancellationException ex) {
            done = true;
        } catch (InterruptedException ex) {
            throw new RuntimeException("Task is done, why did it wait to get results", ex);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

}
