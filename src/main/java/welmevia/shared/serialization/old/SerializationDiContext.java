/*
 * Registers a singleton factory for SerializationManager in a new dependency-injection context.
 * Building the manager takes the session's TransformLocator if there is one, and otherwise the
 * shared TransformDiContext.LOCATOR. It then adds the standard serializers. If the session also
 * provides a node Serializer, it adds a universal factory built on that serializer.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.transform.TransformDiContext;
import welmevia.shared.transform.TransformLocator;

import org.apache.log4j.Logger;

/**
 * <tt>SerializationDiContext</tt> is a static factory of the DiContext for serialization
 */
public class SerializationDiContext {

    protected static final Logger log = Logger.getLogger(SerializationDiContext.class);
    /**
     * Creates a DiContext for building new serialization managers
     *
     * @return A serialization manager builder
     */
    public static DiContext build(String usage) {
        MutableDiContext context = new MutableDiContext(SerializationDiContext.class, usage);
        context.registerSingleton(SerializationManager.class,
                new DiFactory<SerializationManager>() {
                    public SerializationManager newInstance(DiSession session)
                            throws DiTransientException {
                        TransformLocator    locator;
                        locator = session.tryInstance(TransformLocator.class);
                        // A missing locator is not an error: it is logged at debug level and
                        // replaced by the shared locator, so transform-based lookup still has a
                        // source.
                        if (locator == null) {
                            String message = String.format("%s: TransformLocator is NULL", context);
                            log.debug(message);
                            locator = TransformDiContext.LOCATOR;
                        }
                        SerializationManager    serializationManager;
                        serializationManager = new SerializationManager(locator);
                        // Added before the node factory, so any universal factories registered
                        // here come first in the manager's ordered universal search.
                        StandardSerializers.addStandardSerializer(serializationManager);
                        Serializer nodeSerializer;
                        nodeSerializer = session.tryInstance(Serializer.class);
                        if (nodeSerializer != null) {
                            serializationManager.defineUniversal(new StandardSerializers.SNodeSerializerFactory(
                                    nodeSerializer));
                        }
                        return serializationManager;
                    }
                });
        return context;
    }
}
