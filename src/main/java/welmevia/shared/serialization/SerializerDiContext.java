/*
 * Builds a dependency-injection context that registers Serializer as a singleton, constructed
 * around the TransformLocator that the session provides.
 */
package welmevia.shared.serialization;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.transform.TransformLocator;

public class SerializerDiContext {

    public static DiContext build(String usage) {

        final MutableDiContext context = new MutableDiContext(SerializerDiContext.class, usage);

        context.registerSingleton(Serializer.class, new DiFactory<Serializer>() {

            @Override
            public Serializer newInstance(DiSession session) throws DiTransientException {
                // Every lookup the Serializer makes goes to this locator, so a TransformLocator
                // must be obtainable from the same session.
                return new Serializer(session.getInstance(TransformLocator.class));
            }
        });

        return context;

    }
}
