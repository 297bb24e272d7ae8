/*
 * Calls a Callable up to maxTries times, and can wait through a BackoffStrategy before each try.
 * When retryOn is given, only exceptions assignable to it are retried. The overloads pass null for
 * whichever of these they leave out.
 */
package welmevia.shared.util;

import java.util.concurrent.Callable;

public class RetryUtil {

	public static <T, E extends Exception> T retry(int maxTries, BackoffStrategy backoff, Class<E> retryOn, Callable<T> fn) throws Exception {
		int tries = 0;
		Exception lastException = null;

		while (tries < maxTries) {
			if (backoff != null) {
				// Also runs before the first try, with tries equal to 0.
				backoff.sleepForDelay(tries);
			}

			try {
				return fn.call();
			} catch (Exception e) {
				if (retryOn != null && !retryOn.isAssignableFrom(e.getClass())) {
					throw e;
				}
				lastException = e;
			}

			tries++;
		}

		if (lastException != null) {
			throw lastException;
		}

		// Reached only when maxTries is 0 or less, because any failing try sets lastException.
		throw new IllegalStateException("Retry failed without exception");
	}

	public static <T> T retry(int maxTries, Callable<T> fn) throws Exception {
		return retry(maxTries, null, null, fn);
	}

	public static <T> T retry(int maxTries, BackoffStrategy backoffStrategy, Callable<T> fn) throws Exception {
		return retry(maxTries, backoffStrategy, null, fn);
	}

	public static <T, E extends Exception> T retry(int maxTries, Class<E> retryOn, Callable<T> fn) throws Exception {
		return retry(maxTries, null, retryOn, fn);
	}
}
