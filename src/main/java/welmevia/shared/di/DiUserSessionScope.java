/*
 * Delegates instance storage to a DiUserSession found through the requesting session, passing the
 * scope's key and adaptor. If none is available it logs a warning and builds a new instance on
 * every call without keeping it. Load listeners are not applied in either path; release, reset and
 * shutdown do nothing, while commit and rollback go straight to the adaptor.
 */
package welmevia.shared.di;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DiUserSessionScope<T> extends DiScope {

    private static final Logger log= Logger.getLogger(DiUserSessionScope.class);
    private final String key;
    private final DiAdaptor adaptor;

    public DiUserSessionScope(String key, DiAdaptor adaptor) {
        this.key=key;
        this.adaptor=adaptor;
    }

    @Override
    public boolean isStartupListeningAllowed() {
        return false;
    }

    @Override
    public List<Object> getAllInstances() {
        return Collections.emptyList();
    }

    /**
     * Looks up DiUserSession with namespace null so the requesting session's namespace is ignored,
     * and through tryInstance so a missing one yields null instead of throwing.
     */
    @Override
    public Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException {
        // look up the user session
        DiUserSession userSession = session.namespaced(null).tryInstance(DiUserSession.class);
        if (userSession == null) {
            log.warn("DiUserSession not found in context");
            return adaptor.newInstance(session);
        }
        Object value = userSession.get(key, session, adaptor);
        return value;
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

    }

    @Override
    public void shutdown() throws DiTransientException {

    }

    @Override
    public DiAdaptor getAdaptor() {
        return adaptor;
    }
}
