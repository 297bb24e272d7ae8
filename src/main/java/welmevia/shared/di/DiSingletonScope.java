/*
 * Keeps one lazily built instance per adaptor, shared by all sessions and threads using this
 * scope. The first getInstance builds it under a lock with the requesting session, passes it
 * through each load listener in order and only then publishes it, so other threads never see a
 * half-loaded value. Per-session release does nothing; shutdown hands the instance to the adaptor
 * for release and clears it, while reset clears it without releasing.
 */
package welmevia.shared.di;

import java.util.Collections;
import java.util.List;

/*
 * An adaptor scope with single instance, instance is lazy loaded
 */
public class DiSingletonScope<T> extends DiScope {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully published instance.
     */
    private volatile Object instance=null;
    private DiAdaptor adaptor;

    public DiSingletonScope(DiAdaptor adaptor) {
        this.adaptor=adaptor;
    }

    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean isStartupListeningAllowed() {
        return true;
    }

    @Override
    public List<Object> getAllInstances() {
        if (instance==null) return Collections.emptyList();
        return Collections.singletonList(instance);
    }

    @Override
    public Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException {
        if (instance==null) {
            synchronized (this) {
                if (instance==null) {
                    Object localInstance = adaptor.newInstance(session);
                    for(DiLoadListener listener : listenerList) {
                        // Each listener may replace the instance; the last result is what gets
                        // stored.
                        localInstance=listener.onLoad(session,localInstance);
                    }
                    instance=localInstance;

                }
            }
        }
        return instance;
    }

    @Override
    public void reset()  {
        instance=null;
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

    }

    @Override
    public void shutdown()  throws DiTransientException {
        if (instance!=null) {
            synchronized (this) {
                if (instance!=null) {
                    adaptor.release(instance);
                    instance=null;
                }
            }
        }
    }

    @Override
    public DiAdaptor getAdaptor() {
        return adaptor;
    }
    public Object getInstance() {
        return instance;
    }
}
