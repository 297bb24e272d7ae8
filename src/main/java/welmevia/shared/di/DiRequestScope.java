/*
 * Scope that builds a new instance on every getInstance and keeps none. For that reason
 * getAllInstances is always empty, and reset and shutdown do nothing. Commit, rollback and release
 * pass the given instance straight to the adaptor.
 */
package welmevia.shared.di;

import java.util.Collections;
import java.util.List;

public class DiRequestScope extends DiScope {
    private final DiAdaptor adaptor;

    public DiRequestScope(DiAdaptor adaptor) {
        this.adaptor = adaptor;
    }

    @Override
    public boolean isStartupListeningAllowed() {
        return false;
    }

    @Override
    public String toString() {
        return String.format("RequestScope");
    }

    @Override
    public List<Object> getAllInstances() {
        return Collections.emptyList();
    }

    @Override
    public Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException {
        Object instance = adaptor.newInstance(session);
        // Listeners run in list order, each receiving the previous result; the last one's return
        // value is what the caller gets, even if it is null.
        for (DiLoadListener listener : listenerList) {
            instance = listener.onLoad(session, instance);
        }

        return instance;
    }

    @Override
    public void reset() {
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
        adaptor.release(instance);
    }

    @Override
    public void shutdown() {

    }

    @Override
    public DiAdaptor getAdaptor() {
        return adaptor;
    }
}
