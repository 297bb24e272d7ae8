/*
 * Caches the result of a wrapped Ref and calls it again only on the first get or once expireDelta
 * reports that time has passed since the last load.
 */
package welmevia.shared.collection;

import welmevia.shared.util.TimeDelta;

public class CachedRef<T> implements Ref<T>{

	public static<T> Ref<T> fromRef(TimeDelta expireDelta, Ref<T> ref) {
		return new CachedRef(expireDelta, ref);
	}

	private final TimeDelta expireDelta;
	private final Ref<T> ref;
	private volatile T value;
	/**
	 * Zero means never loaded and forces the first get to load.
	 */
	private volatile long lastLoadedTime = 0;

	public CachedRef(TimeDelta expireDelta, Ref<T> ref) {
		this.expireDelta = expireDelta;
		this.ref = ref;
	}

	@Override
	public T get() {
		long now = System.currentTimeMillis();
		if (lastLoadedTime == 0 || expireDelta.hasTimePassed(lastLoadedTime, now)) {
			value = ref.get();
			lastLoadedTime = now;
		}
		return value;
	}
}
