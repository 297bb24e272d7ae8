/*
 * Scope that keeps one instance from its adaptor and reloads it once reloadDelta.isAge reports the
 * load time as aged. getInstance lets a single thread reload under the lock while other threads
 * return the current instance, and reset zeroes the load time so the next call reloads. Commit and
 * rollback pass through to the adaptor, while release and shutdown do nothing, so the cached
 * instance outlives sessions.
 */
package welmevia.shared.di;

import welmevia.shared.util.TimeDelta;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class DiCachedScope extends DiScope {

	private final ReentrantLock lock = new ReentrantLock();
	private final TimeDelta reloadDelta;
	private final DiAdaptor adaptor;
	private volatile Object instance;
	/**
	 * This is written only under the lock after a load, and reset puts it back to 0.
	 */
	private volatile long loadedTime = 0;


	public DiCachedScope(TimeDelta reloadDelta, DiAdaptor adaptor) {
		this.reloadDelta = reloadDelta;
		this.adaptor = adaptor;
	}

	@Override
	public String toString() {
		return String.format("CachedScope");
	}

	@Override
	public boolean isStartupListeningAllowed() {
		return false;
	}

	@Override
	public List<Object> getAllInstances() {
		if(instance == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(instance);
	}

	@Override
	public Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException {
		// only one thread reloads; others keep the current instance
		if(reloadDelta.isAge(loadedTime) && (instance == null ? lockAndWait() : lock.tryLock())) {
			// Threads that fail tryLock return the current instance; until the first load
			// completes they wait for the lock instead.
			try {
				// Re-checks after the lock is taken. If another thread finished a reload
				// meanwhile, this one returns that result instead of loading again.
				if(instance != null && !reloadDelta.isAge(loadedTime)) {
					return instance;
				}
				Object loaded = adaptor.newInstance(session);
				// The time is taken before the listeners run, so time spent in listeners counts
				// toward the age.
				long loadTime = System.currentTimeMillis();

				// Each listener gets the previous listener's result and may replace it.
				for(DiLoadListener listener : listenerList) {
					loaded = listener.onLoad(session, loaded);
				}
				// If newInstance or a listener throws, neither field changes and finally releases
				// the lock, so the next call tries again.
				instance = loaded;
				loadedTime = loadTime;
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}

	/**
	 * A blocking acquire used only while no instance exists, returning true to fit the condition.
	 */
	private boolean lockAndWait() {
		lock.lock();
		return true;
	}

	@Override
	public void reset() {
		// Only the time is cleared; the old instance stays and is returned to threads that fail to
		// get the lock.
		loadedTime = 0;
	}

	@Override
	public void commit(Object instance) throws DiTransientException {
		adaptor.commit(instance);
	}

	@Override
	public void rollback(Object instance) throws DiTransientException {
		adaptor.rollback(instance);
	}

	@Override
	public void release(Object instance) throws DiTransientException {
		//noop
	}

	@Override
	public void shutdown() {
		//noop
	}

	@Override
	public DiAdaptor getAdaptor() {
		return adaptor;
	}
}
