/*
 * Gives each thread its own instance and counts how many times that thread has obtained it.
 * getInstance builds the instance on a thread's first request, runs it through the load listeners
 * and increments the count on every call; release decrements it and at zero releases the instance
 * through the adaptor and clears the thread's slot, so the next request builds a new one. Other
 * threads' instances are not reachable here, so getAllInstances is empty and shutdown does
 * nothing.
 */
package welmevia.shared.di;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * An adaptor scope with one instance per thread
 */

public class DiThreadScope<T> extends DiScope {

    private static final Logger log = Logger.getLogger(DiThreadScope.class);

    /**
     * Per-thread holder; refCount is the number of getInstance calls not yet matched by release.
     */
    private static class InstanceHandle {
        private int refCount = 0;
        private Object instance;
    }

    private final ThreadLocal<InstanceHandle> threadLocal = new ThreadLocal<InstanceHandle>() {
        @Override
        protected InstanceHandle initialValue() {
            return new InstanceHandle();
        }
    };
    private final DiAdaptor adaptor;


    public DiThreadScope(DiAdaptor adaptor) {
        this.adaptor = adaptor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean isStartupListeningAllowed() {
        return false;
    }

    @Override
    public List<Object> getAllInstances() {
        return Collections.emptyList();
    }

    @Override
    public Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException {
        InstanceHandle handle = threadLocal.get();
        if (handle.instance == null) {
            Object localInstance = adaptor.newInstance(session);
            for (DiLoadListener listener : listenerList) {
                localInstance = listener.onLoad(session, localInstance);
            }
            handle.instance = localInstance;
            if (log.isDebugEnabled()) log.debug("NEW(1):" + localInstance);
        } else {
            // Logs the count after this call's increment.
            if (log.isDebugEnabled()) log.debug("COUNT+(" + (handle.refCount + 1) + "):" + handle.instance);

        }
        handle.refCount++;
        return handle.instance;
    }

    @Override
    public void reset() {
        threadLocal.remove();
    }

    @Override
    public void commit(Object instance) throws DiTransientException {
        adaptor.commit(instance);
    }

    @Override
    public void rollback(Object instance) throws DiTransientException {
        adaptor.rollback(instance);
    }

    /**
     * Example: two getInstance calls then two releases give counts 1, 2, 1, 0, and only the second
     * release frees the instance. A release with no outstanding count, including one after the
     * slot was removed (get() then yields a fresh handle at 0), releases the passed instance
     * directly.
     */
    @Override
    public void release(Object instance) throws DiTransientException {
        InstanceHandle handle = threadLocal.get();
        if (handle == null || handle.refCount == 0) {
            log.warn("Inbalanced release (called too many time) for:" + instance);
            adaptor.release(instance);
            return;
        }
        handle.refCount--;
        // should never be less than 1 but just in case...
        if (handle.refCount < 1) {
            if (log.isDebugEnabled()) log.debug("DONE(1):" + handle.instance);
            if (instance != null) adaptor.release(instance);
            handle.instance = null;
            threadLocal.remove();
        } else {
            // Prints the count as it was before this decrement.
            if (log.isDebugEnabled()) log.debug("COUNT-(" + (handle.refCount + 1) + "):" + handle.instance);
        }

    }

    @Override
    public void shutdown() throws DiTransientException {

    }

    @Override
    public DiAdaptor getAdaptor() {
        return adaptor;
    }
}
