/*
 * Decorator that hands every stat call to a single background thread, which forwards the calls to
 * the wrapped client in the order they were submitted.
 */
package welmevia.shared.stats;

import welmevia.shared.concurrent.NamedThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NonBlockingStatClient extends StatClient {
	private static final Logger log = Logger.getLogger(NonBlockingStatClient.class);
	/**
	 * One thread and a queue of 2000 tasks; when the queue is full, the caller runs the task
	 * itself, so calls block instead of dropping stats.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(
			1, 1, 
			0L, TimeUnit.DAYS,
			new ArrayBlockingQueue<Runnable>(2000),
			new NamedThreadFactory("stats", false),
			new ThreadPoolExecutor.CallerRunsPolicy());
	private final StatClient statClient;
	
	public NonBlockingStatClient(StatClient statClient) {
		this.statClient = statClient;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		try {
			// Tasks already queued still run, and shutdown waits up to 30 seconds for them. Calls
			// made after shutdown are dropped without notice by the caller-runs policy.
			executor.shutdown();
			executor.awaitTermination(30, TimeUnit.SECONDS);
		} catch(Exception ex) {
			log.error("Error Shutting Down", ex);
		}
	}
	
	@Override
	public void increment(final String... keyChain) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				statClient.increment(keyChain);
			}
		});
	}

	@Override
	public void addCount(final int count, final String... keyChain) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				statClient.addCount(count, keyChain);
			}
		});
	}

	@Override
	public void setValue(final double value, final String... keyChain) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				statClient.setValue(value, keyChain);
			}
		});
	}

}
