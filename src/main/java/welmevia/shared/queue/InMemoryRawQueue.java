/*
 * Keeps a queue entirely in process memory. Pending items sit in a concurrent FIFO, and taken
 * items sit in a map keyed by id with a lock-expiry time. Taking moves an item from pending to
 * taken, and deleting drops it from taken. Expired items return to pending either through a shared
 * timer running every two minutes or lazily, when a take finds pending empty. The store keeps one
 * instance per name, so repeated lookups share state.
 */
package welmevia.shared.queue;

import welmevia.shared.collection.IterableAdaptor;
import welmevia.shared.concurrent.DfTimer;
import welmevia.shared.concurrent.RunTask;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class InMemoryRawQueue implements RawQueue {
	/**
	 * One timer is shared by every in-memory queue in the process.
	 */
	private static final DfTimer timer = new DfTimer("InMemorySQueue");
	public static final String ALIAS = "memory";
	public static class InMemoryRawQueueStore implements RawQueueStore {
		private final ConcurrentMap<String,InMemoryRawQueue> queueMap = new ConcurrentHashMap<>();
		InMemoryRawQueueStore() {}

		public String getAlias() {
			return InMemoryRawQueue.ALIAS;
		}
		public RawQueue getQueue(String name) {
			String fullname = String.format("%s:%s", InMemoryRawQueue.ALIAS, name);
			// Keyed by the plain name, so "jobs" always maps to the instance named "memory:jobs".
			// startExpiredTimer runs on each lookup but schedules only once per queue.
			InMemoryRawQueue queue = queueMap.computeIfAbsent(name, (s) -> new InMemoryRawQueue(fullname) );
			queue.startExpiredTimer();
			return queue;
		}
	}

	private final Queue<RawQueueItem> queue = new ConcurrentLinkedQueue<>();
	/**
	 * Ids are per-instance counter values rendered as strings, starting at "1".
	 */
	private final AtomicLong ids = new AtomicLong(1);
	/**
	 * Maps an item id to its wrapper while the item is locked by a consumer.
	 */
	private final ConcurrentMap<String, ItemWrapper> taken = new ConcurrentHashMap<>();
	private final String fullname;
	private volatile boolean timerStarted = false;

	private static final Logger log = Logger.getLogger(InMemoryRawQueue.class);

	public InMemoryRawQueue(String fullname) {
		this.fullname = fullname;
	}

	public String toString() {
		return fullname;
	}

	public InMemoryRawQueue startExpiredTimer() {
		if (!timerStarted) {
			synchronized(this) {
				if (!timerStarted) {
					timerStarted = true;
					timer.executeEvery(TimeDelta.minutes(2), new RunTask() {
						public void run() {
							Iterator<ItemWrapper> wrappers = taken.values().iterator();
							while (wrappers.hasNext()) {
								ItemWrapper wrapper = wrappers.next();
								if (wrapper.isExpired()) {
									// remove(key, value) succeeds only if this exact wrapper is
									// still mapped, so an item deleted or re-taken meanwhile is
									// not put back.
									if (taken.remove(wrapper.item.getId(), wrapper)) {
										queue.offer(wrapper.item);
									}
								}
							}
						}
					});
				}
			}
		}
		return this;
	}
	/**
	 * Returns every taken item to the tail of pending regardless of its expiry.
	 */
	public void expireTakenMessages() {
		taken.keySet().forEach( (id) -> {
			ItemWrapper wrapper = taken.remove(id);
			if (wrapper != null) queue.add(wrapper.item);
		});
	}
	/**
	 * A live view of the pending items only.
	 */
	public Iterable<RawQueueItem> values() {
		return queue;
	}
	public Iterable<RawQueueItem> valuesLocked() {
		return new IterableAdaptor<ItemWrapper, RawQueueItem>(taken.values()) {
			public RawQueueItem fromSource(ItemWrapper source) {
				return source.item;
			}
		};
	}


	public void addRaw(String data) throws IOException {
		String id = "" +  this.ids.getAndIncrement();
		RawQueueItem queueItem = new RawQueueItem(id, data);
		queue.add(queueItem);

	}

	public RawQueueItem takeRaw(TimeDelta lockTimeout) throws IOException {
		RawQueueItem queueItem;
		queueItem = this.queue.poll();
		if (queueItem == null) {
			// With pending empty, scans taken for any expired lock. The conditional remove loses
			// to a concurrent taker, and this call then returns null.
			Optional<ItemWrapper> optional = taken.values().stream().filter((wrapper)->wrapper.isExpired()).findFirst();
			if (!optional.isPresent()) return null;
			if (!taken.remove(optional.get().item.id, optional.get())) return null;
			queueItem =  optional.get().item;
		}
		// A fresh wrapper with a new expiry replaces any previous entry for the id.
		ItemWrapper wrapper = new ItemWrapper(queueItem).extendLock(lockTimeout);
		taken.put(queueItem.getId(), wrapper);
		return queueItem;
	}
	/**
	 * Stops at howMany items or when takeRaw returns null. A howMany of 0 never matches the size
	 * check, so every available item is taken.
	 */
	public List<RawQueueItem> takeRawMany(TimeDelta lockTimeout, int howMany) throws IOException {
		List<RawQueueItem> items = new ArrayList<>(howMany);

		RawQueueItem item = null;
		while ( (item = this.takeRaw(lockTimeout)) != null) {
			items.add(item);
			if (items.size() == howMany) break;
		}
		return items;
	}


	/**
	 * Non-positive timeouts are logged and ignored. An id no longer in taken (deleted, or requeued
	 * by the timer) raises "Lock expired". An expired lock still in the map can be extended.
	 */
	public void extendLock(String id, TimeDelta lockTimeout) throws IOException {
		long lockTimeoutSeconds = lockTimeout.getSeconds();
		if (lockTimeoutSeconds <= 0) {
			log.error(String.format("ignoring attempt to set lock to less than or equal 0 (%s)", lockTimeoutSeconds));
			return;
		}
		ItemWrapper wrapper = this.taken.get(id);
		if (wrapper == null) throw new IOException("Lock expired");
		wrapper.extendLock(lockTimeout);
	}


	/**
	 * Only taken items can be deleted; an unknown id or a still-pending item is left alone without
	 * error.
	 */
	public void delete(String id) throws IOException {
		ItemWrapper item = this.taken.remove(id);
	}

	public String getQueueFullName() {
		return this.fullname;
	}

	public String getQueueName() {
		// Yields the part after ":", e.g. "jobs" from "memory:jobs".
		return StringUtil.tail(this.fullname, ":", 1);
	}

	/**
	 * Counts pending items only; locked items are reported by getTakenCount.
	 */
	public int getQueueSize() throws IOException {
		return this.queue.size();
	}

	public int getTakenCount() {
		return this.taken.size();
	}

	private static class ItemWrapper {
		/**
		 * Zero counts as already expired until extendLock sets an absolute deadline.
		 */
		private long lockExpireTime = 0;
		private final RawQueueItem item;
		private ItemWrapper(RawQueueItem item) {
			this.item = item;
		}
		public long getLockExpireTime() {
			return lockExpireTime;
		}

		public boolean isExpired() {
			return this.lockExpireTime < System.currentTimeMillis();
		}

		public ItemWrapper extendLock(TimeDelta delta) {
			// Stores an absolute wall-clock time in milliseconds, compared against
			// System.currentTimeMillis in isExpired.
			this.lockExpireTime = delta.addToNow().getTime();
			return this;
		}
	}
}
