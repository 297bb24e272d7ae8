/*
 * Builds a MutableDiContext, tagged with the given usage, that registers the shared static LOCATOR
 * and two factories that each get a Transformer from the DI session. One creates an SNodeBuilder
 * through registerRequest, and the other creates a DiConverterLocator through registerSingleton.
 * It also registers a listener for the SerializeCase annotation, which passes each type it is
 * notified about to SerializeAnnotationTransformFactory.registerType.
 */
package welmevia.shared.transform;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiConverterLocator;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiRegistrationEventListener;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.serialization.SModelTransformSet;
import welmevia.shared.serialization.SerializeAnnotationTransformFactory;
import welmevia.shared.serialization.SerializeCase;

public class TransformDiContext {

    /**
     * Every context returned by build registers this same static instance. Its cache, and any
     * loader set through withLoader, are therefore shared by all of those contexts.
     */
    public static final TransformLocator LOCATOR = new TransformLocator(
            new ConcurrentMapTransformCache(),
            new DataValTransformSet(
                    new ValueTransformSet(
                            new AnnotationTransformerTransformSet(
                                    new SModelTransformSet(
                                            new BaseTransformSet())))));

    public static DiContext build(String usage) {
        MutableDiContext context = new MutableDiContext(TransformDiContext.class, usage);
        // LOCATOR implements Transformer, which is the type both factories below request from the
        // session.
        context.registerInstance(LOCATOR);
        context.registerRequest(SNodeBuilder.class, new DiFactory<SNodeBuilder>() {
            @Override
            public SNodeBuilder newInstance(DiSession session) throws DiTransientException {
                return new SNodeBuilder(session.getInstance(Transformer.class));
            }
        });
        context.registerRegistrationListenerForAnnotation(SerializeCase.class, new DiRegistrationEventListener() {
            @Override
            public void onDiRegistration(String key, Class type, DiSession session) {
                SerializeAnnotationTransformFactory.registerType(type);
            }
        });
        context.registerSingleton(DiConverterLocator.class, new DiFactory<DiConverterLocator>() {
            @Override
            public DiConverterLocator newInstance(DiSession session) throws DiTransientException {
                return new TransformerDiConverterLocator(session.getInstance(Transformer.class));
            }
        });
        return context;
    }
}
