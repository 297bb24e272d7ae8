/*
 * Makes a lazily loaded value stale once a fixed time has passed since its last load. The load
 * time is stamped in onAfterLoad(), which runs inside the reload lock right after load() returns.
 */
package welmevia.shared.concurrent;

import welmevia.shared.util.TimeDelta;

import java.io.Serializable;

/***
 * A CachedLoading with a time out, the time of loaded will record when load() return.
 */
public abstract class CachedTimed<T extends Serializable> extends CachedLoading<T> {
    private final TimeDelta timeout;
    private volatile long loadedTime;

    public CachedTimed(TimeDelta timeout) {
        this.timeout = timeout;
    }

    public CachedTimed(T value, TimeDelta timeout) {
        super(value);
        this.timeout = timeout;
    }

    @Override
    final protected boolean isStale() throws Exception {
        return isStale(System.currentTimeMillis());
    }

    final protected boolean isStale(long currentTime) throws Exception {
        // With loadedTime 1000 and a 500 ms timeout, the value is stale from time 1501 on.
        // loadedTime starts at 0, so a value given to the constructor is compared against the
        // timeout alone, counted from the epoch.
        final long expiration = loadedTime + timeout.getMills();
        return currentTime > expiration;
    }

    protected long getLoadedTime() {
        return loadedTime;
    }

    @Override
    final protected void onAfterLoad() {
        loadedTime = System.currentTimeMillis();
    }
}
