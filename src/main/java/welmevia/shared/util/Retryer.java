/*
 * Runs a Callable, or a Block wrapped as one, inside the constructor. It retries while the call
 * throws the expected exception type and keeps either the result or the last exception. Afterwards
 * the caller reads the outcome through getResult and the ex methods, which can rethrow, clear or
 * log the stored exception. Chaining exThrowOr and exIgnoreOr before throwIfException lets each
 * exception type be handled in turn. The defaults are 3 attempts and a TimeDelta of 10.
 */
package welmevia.shared.util;

import welmevia.shared.predicate.Block;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class Retryer {

	protected static final Logger log = Logger.getLogger(Retryer.class);

	private static final int DEFAULT_RETRY = 3;

	private static final TimeDelta DEFAULT_TIME_DELTA = new TimeDelta(10L);

	private static final String DEFAULT_NAME = "";

	private final String name;

	private final int maxAttempts;

	private final BackoffStrategy backoffStrategy;

	private final Class<? extends Exception> expectedException;

	private final Callable callable;

	/**
	 * Set once from run(), and null when no attempt succeeded.
	 */
	private final Object result;

	/**
	 * Holds the last exception that run() left in place; exThrowOr and exIgnoreOr clear it when
	 * its type matches.
	 */
	private Exception ex;

	public static Retryer withDelay(String name, int maxAttempts, TimeDelta delay, Class<? extends Exception> expectedException, Block block) {
		return new Retryer(name, maxAttempts, delay, expectedException, block);
	}

	public Retryer(Class<? extends Exception> expectedException, Block block) {
		this(DEFAULT_RETRY, DEFAULT_TIME_DELTA, expectedException, block);
	}

	public Retryer(String name, Class<? extends Exception> expectedException, Block block) {
		this(name, DEFAULT_RETRY, DEFAULT_TIME_DELTA, expectedException, block);
	}

	public Retryer(int maxAttempts, TimeDelta retryDelay, Class<? extends Exception> expectedException, Block block) {
		this(DEFAULT_NAME, maxAttempts, retryDelay, expectedException, block);
	}

	public Retryer(String name, int maxAttempts, TimeDelta retryDelay, Class<? extends Exception> expectedException, Block block) {
		// Returns Boolean.TRUE once the block completes, so a successful block leaves a non-null
		// result.
		this(name, maxAttempts, retryDelay, expectedException, new Callable() {
			@Override
			public Object call() throws Exception {
				block.call();

				return Boolean.TRUE;
			}
		});
	}

	public Retryer(String name, Class<? extends Exception> expectedException, Callable callable) {
		this(name, DEFAULT_RETRY, DEFAULT_TIME_DELTA, expectedException, callable);
	}

	public Retryer(Class<? extends Exception> expectedException, Callable callable) {
		this(DEFAULT_RETRY, DEFAULT_TIME_DELTA, expectedException, callable);
	}

	public Retryer(int maxAttempts, TimeDelta retryDelay, Class<? extends Exception> expectedException, Callable callable) {
		this(DEFAULT_NAME, maxAttempts, retryDelay, expectedException, callable);
	}

	public Retryer(String name, int maxAttempts, TimeDelta retryDelay, Class<? extends Exception> expectedException, Callable callable) {
		this.name = name;
		this.maxAttempts = maxAttempts;
		this.backoffStrategy = new ExponentialBackoffStrategy(retryDelay);
		this.expectedException = expectedException;
		this.callable = callable;

		// The work happens here, so the outcome is already fixed when construction returns.
		this.result = run();
	}

	private Object run() {
		int attempts = 0;

		Object item = null;

		while (true) {
			// Reset on each attempt so that a later success leaves no stale exception behind.
			ex = null;

			attempts++;
			try {
				item = callable.call();
				
				return item;
			} catch (Exception ex) {
				this.ex = ex;
				
				// Any other exception type ends the loop at once, with no sleep.
				if (!expectedException.isInstance(ex)) {
					break;
				}
				
				// The sleep comes before the limit check, so it also waits after the final failed
				// attempt. With maxAttempts 3 the callable runs at most 3 times, with a sleep
				// after attempts 1, 2 and 3.
				backoffStrategy.sleepForDelay(attempts);
				
				if (attempts >= maxAttempts) {
					break;
				}
			}
		}

		return null;
	}

	public <T> T getResult(Class<T> type) {
		return type.cast(result);
	}

	public Retryer throwIfException() throws Exception {
		if (ex != null) {
			throw ex;
		}

		return this;
	}

	public <T extends Exception> Retryer exThrowOr(Class<T> type) throws T {
		if (type.isInstance(ex)) {
			Exception temp = ex;
			ex = null;

			throw type.cast(temp);
		}

		return this;
	}

	public <T extends Exception> Retryer exIgnoreOr(Class<T> type) {
		if (type.isInstance(ex)) {
			ex = null;
		}

		return this;
	}

	public void exLogError(Logger logger) {
		if (ex != null) {
			logger.error(String.format("Retryer(%s)", name), ex);
		}
	}

	/**
	 * A matching exception is returned rather than thrown, so callers write throw
	 * r.rethrow(X.class). A RuntimeException is thrown as it is. Anything else, including no
	 * stored exception at all, is wrapped in a FatalException.
	 */
	public <T extends Exception> T rethrow(Class<T> type) throws FatalException {
		if (type.isInstance(ex)) {
			return type.cast(ex);
		}

		if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}

		throw new FatalException(ex);
	}

	public Exception getException() {
		return ex;
	}

	public boolean hasException() {
		return ex != null;
	}
}
