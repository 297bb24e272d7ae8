/*
 * Drains a queue into a map keyed by item id and offers the result as a snapshot sorted by id.
 * reload takes batches of ten and stops at a count limit, after repeated empty or duplicate-only
 * batches, or once the timeout has passed since loading began. run logs failures instead of
 * throwing, so forkLoad can load on a background thread while callers poll isLoading and
 * getDataSize.
 */
package welmevia.shared.queue;

import welmevia.shared.aws.SQueueItem;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.concurrent.DfThread;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * A utility that loads the contents of a queue into memory.
 * @param <T> The type of element in the queue.
 */
public class SQueueLoader<T> implements Iterable<SQueueItem<T>>, Runnable {

	public static <T> SQueueLoader<T> wrap(FactorySource<SQueue> queueFactorySource) {
		return new SQueueLoader<T>(queueFactorySource);
	}
	
	public static <T> SQueueLoader<T> load(FactorySource<SQueue> queueFactorySource) {
		SQueueLoader<T> loader = new SQueueLoader<T>(queueFactorySource);
		loader.run();
		return loader;
	}

	private static final Logger log = Logger.getLogger(SQueueLoader.class);

	/**
	 * Keyed by item id so an item taken twice is stored once; concurrent because a forked load may
	 * fill it while other threads read it.
	 */
	private ConcurrentMap<String,SQueueItem<T>> data = new ConcurrentHashMap<String,SQueueItem<T>>(100);
	private final FactorySource<SQueue> queueFactorySource;
	private volatile Date loadedOn;
	private volatile boolean loading = false;
	/**
	 * Zero or negative means no count limit.
	 */
	private volatile int maxItemsToLoad = -1;
	private volatile TimeDelta timeout = TimeDelta.minutes(1);

	public SQueueLoader(FactorySource<SQueue> queueFactorySource) {
		this.queueFactorySource = queueFactorySource;
	}

	public void reload() throws TransformException, IOException {
		Factory<SQueue> queueFactory = queueFactorySource.open("QueueLoader");
		try {
			loading = true;
			int numberLoaded = 0;
			SQueue<T> queue = queueFactory.getInstance();
			loadedOn = new Date();
			data.clear();
			// Cumulative and never reset: an empty batch adds two (once for being empty, once for
			// having no new ids) and a duplicate-only batch adds one, so six empty batches reach
			// 12 and end the loop.
			int noDataAttempts = 0;
			do {
				List<SQueueItem<T>> chunck = queue.takeMany(timeout, 10);
				if (chunck.isEmpty()) {
					noDataAttempts++;
				}
				boolean hasNew = false;
				for (SQueueItem<T> item : chunck) {
					boolean isNew = CollectionUtil.putWasAbsent(data, item.getId(), item);
					if (isNew) {
						hasNew = true;
						numberLoaded++;
					}
				}
				// Checked once per batch, so the limit can be overshot; with a limit of 15 and
				// full batches of new items, loading stops at 20.
				if (maxItemsToLoad > 0 && numberLoaded >= maxItemsToLoad) {
					return;
				}
				if (!hasNew) {
					noDataAttempts++;
				}
			} while (noDataAttempts <= 10 && !timeout.isAge(loadedOn));
		} catch (DiTransientException ex) {
			log.warn("Error Loading", ex);
		} finally {
			loading = false;
			queueFactory.close();
		}
	}

	public void run() {
		try {
			this.reload();
		} catch (Exception ex) {
			log.warn("Reload Error", ex);
		}
	}

	public void setMaxItemsToLoad(int maxItemsToLoad) {
		this.maxItemsToLoad = maxItemsToLoad;
	}

	public void setTimeout(TimeDelta timeout) {
		if (timeout != null) {
			this.timeout = timeout;
		}
	}

	public Thread forkLoad() {
		Thread thread = new DfThread(this, "SQueueLoader");
		thread.start();
		return thread;
	}

	public boolean isLoading() {
		return loading;
	}

	public Date getLoadedDate() {
		return loadedOn;
	}

	/**
	 * Reports the queue's own size, not the loaded map's, and returns -1 when reading it fails.
	 */
	public int size() {
		Factory<SQueue> queueFactory = queueFactorySource.open("QueueLoader");
		try {
			SQueue<T> queue = queueFactory.getInstance();
			return queue.getQueueSize();
		} catch (Exception ex) {
			log.warn("Error reading size", ex);
			return -1;
		} finally {
			queueFactory.close();
		}
	}

	public int getDataSize() {
		return data.size();
	}

	public FactorySource<SQueue> getQueueFactorySource() {
		return queueFactorySource;
	}

	/**
	 * Iterates a sorted copy, so changes to the map during iteration do not reach the iterator.
	 */
	public Iterator<SQueueItem<T>> iterator() {
		ArrayList<SQueueItem<T>> items = new ArrayList<SQueueItem<T>>(data.values());
		Collections.sort(items, SQueueItem.SORT_ON_ID);
		return items.iterator();
	}
}
