/*
 * Builds a DI context for a given usage string. It layers the transform, serialization,
 * serializer, file store and queue contexts, then adds HTTP, transform cache, transform set and
 * transform locator registrations. build returns a fresh MutableDiContext on every call. The same
 * usage string goes to each sub-context and to the MutableTransformSet. JsHttp and
 * TransformLocator are registered with registerRequest, while the cache and the mutable transform
 * set use registerSingleton. The locator is assembled from the cache and transform sets that the
 * session resolves.
 */
package welmevia.shared;

import welmevia.shared.collection.KeyTuple;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiFactorySourceSet;
import welmevia.shared.di.DiLoadListener;
import welmevia.shared.di.DiLookup;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.http.CommonsHttpRequestFactory;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.JsHttp;
import welmevia.shared.io.filestore.DirFileStoreFactory;
import welmevia.shared.io.filestore.FileStoreDiContext;
import welmevia.shared.queue.QueueDiContext;
import welmevia.shared.queue.RawQueueTransform;
import welmevia.shared.queue.SQueueTemplateTransformFactory;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerDiContext;
import welmevia.shared.serialization.old.SerializationDiContext;
import welmevia.shared.transform.ConcurrentMapTransformCache;
import welmevia.shared.transform.MutableTransformSet;
import welmevia.shared.transform.TransformCache;
import welmevia.shared.transform.TransformDiContext;
import welmevia.shared.transform.TransformLocator;
import welmevia.shared.transform.TransformSet;
import welmevia.shared.util.CompositeFactorySourceSet;
import welmevia.shared.util.SingletonFactorySourceSet;

import org.jetbrains.annotations.NotNull;

public class TransSerialFileDiContext {

  /**
   * The same name is used when the set is registered and when the TransformLocator factory looks
   * it up, so the two must stay equal.
   */
  public final static String MUTABLE_TRANSFORM_SET = "mutableTransformSet";
  /**
   * A typed key for the cache, so the locator's lookup by this key returns a TransformCache
   * without a cast.
   */
  public final static KeyTuple<TransformCache> TRANSFORM_CACHE = KeyTuple.from("cache", TransformCache.class);

  public static DiContext build(String usage) {

    MutableDiContext context = new MutableDiContext(TransSerialFileDiContext.class, usage);
    context.dependOn(TransformDiContext.build(usage));
    context.dependOn(SerializationDiContext.build(usage));
    context.dependOn(SerializerDiContext.build(usage));
    context.dependOn(FileStoreDiContext.build(usage));

    context.dependOn(QueueDiContext.build(usage));
    // The JsHttp factory below asks the session for an HttpRequestFactory, which it combines with
    // the Serializer.
    context.registerInstance(new CommonsHttpRequestFactory());

    context.registerRequest(JsHttp.class, new DiFactory<JsHttp>() {
      @Override
      public JsHttp newInstance(@NotNull DiSession session) throws DiTransientException {
        return new JsHttp(
          session.getInstance(HttpRequestFactory.class),
          session.getInstance(Serializer.class));
      }
    });

    // Runs on each loaded DirFileStoreFactory and gives it a root lookup built from the session
    // before the instance is handed out.
    context.registerLoadListener(DirFileStoreFactory.class, new DiLoadListener<DirFileStoreFactory>() {
      @Override
      public DirFileStoreFactory onLoad(DiSession session, DirFileStoreFactory instance) throws DiTransientException {
        instance.setRootLookup(DiLookup.fromRoot(session, "dirRoot", String.class, "DirFilestore"));
        return instance;
      }
    });

    context.registerSingleton(TRANSFORM_CACHE, new DiFactory<TransformCache>() {
      @Override
      public TransformCache newInstance(DiSession session) throws DiTransientException {
        return new ConcurrentMapTransformCache();
      }
    });

    context.registerSingleton(MUTABLE_TRANSFORM_SET, MutableTransformSet.class, new DiFactory<MutableTransformSet>() {
      @Override
      public MutableTransformSet newInstance(DiSession session) throws DiTransientException {
        // The set takes the context's usage string and then gets two transforms registered in
        // order: RawQueueTransform first, then SQueueTemplateTransformFactory.
        MutableTransformSet transformSet = new MutableTransformSet(usage);
        transformSet.register(session.getInstance(RawQueueTransform.class));
        transformSet.register(session.getInstance(SQueueTemplateTransformFactory.class));
        return transformSet;
      }
    });

    context.registerRequest(TransformLocator.class, new DiFactory<TransformLocator>() {
      @Override
      public TransformLocator newInstance(DiSession session) throws DiTransientException {
        // The fourth argument comes from session.override() rather than the session itself. The
        // loader is a composite of two sources: the session's DI store under "transformLocator",
        // then a SingletonFactorySourceSet.
        return new TransformLocator(
          session.getInstance(TRANSFORM_CACHE),
          session.getInstance(MUTABLE_TRANSFORM_SET, MutableTransformSet.class),
          session.getInstance("filestoreTransformSet", TransformSet.class),
          session.override().getInstance(TransformLocator.class)
        )
          .withLoader(
            new CompositeFactorySourceSet()
              .withSource(
                new DiFactorySourceSet(session.getStore(), "transformLocator"))
              .withSource(
                new SingletonFactorySourceSet())
          );
      }
    });

    return context;

  }
}
