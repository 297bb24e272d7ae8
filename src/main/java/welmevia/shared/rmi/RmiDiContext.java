/*
 * Builds a dependency-injection context that provides RmiContext. A FileStore is registered as a
 * singleton under the name TEMP_STORE and backed by the temp-directory store. Each RmiContext is
 * built from the session's SerializationManager and HttpRequestFactory plus that named store, so
 * the session must be able to supply the first two.
 */
package welmevia.shared.rmi;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.io.filestore.DirFileStore;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.serialization.old.SerializationManager;

public class RmiDiContext {
    /**
     * Key for the named FileStore lookup; the registration and the RmiContext factory must use the
     * same name.
     */
    public static final String TEMP_STORE = "RMI_TEMP_STORE";

    public static DiContext build(String usage) {
        MutableDiContext context = new MutableDiContext(RmiDiContext.class, usage);

        context.registerSingleton(TEMP_STORE, FileStore.class, new DiFactory<FileStore>() {
            @Override
            public FileStore newInstance(DiSession session) throws DiTransientException {
                return DirFileStore.getTempFileStore();
            }
        });

        // Each run of this factory builds a new RmiContext and so a freshly seeded exception
        // registry.
        context.registerRequest(RmiContext.class, new DiFactory<RmiContext>() {
            @Override
            public RmiContext newInstance(DiSession session) throws DiTransientException {
                return new RmiContext(session.getInstance(SerializationManager.class),
                        session.getInstance(HttpRequestFactory.class),
                        session.getInstance(TEMP_STORE, FileStore.class));
            }
        });

        return context;
    }
}
