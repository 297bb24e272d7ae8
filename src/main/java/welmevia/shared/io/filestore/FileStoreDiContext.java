/*
 * Builds a dependency-injection context that registers a FileStoreSet mapping URL prefixes to
 * store factories, the factories it depends on, a ResourceLocator over that set, and a
 * TransformSet that turns strings into FileStore and FileRef values. The FileStoreSet singleton
 * asks the session for the DirFileStoreFactory, S3FileStoreFactory and HttpRequestFactory when it
 * is built. The ResourceLocator and the transform set in turn depend on the FileStoreSet, so every
 * registration in build must be in place before anything is looked up. FileStoreTransformSet gets
 * its locator through a ClosableSet that it closes before each lookup returns.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.aws.AwsKeyStore;
import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiConverterLocators;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiFactoryStartup;
import welmevia.shared.di.DiFatalException;
import welmevia.shared.di.DiLookup;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformSet;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.FactorySource;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Initializes all storages and service supporting file stores.
 */
public class FileStoreDiContext {

    /**
     * Names used in session lookups: TEMP_STORE is read as the S3 temp folder, PARALLEL_EXECUTOR
     * as the executor handed to the S3 factory, and FILE_STORE_TRANSFORM_SET is the name the
     * transform set is registered under.
     */
    public static final String TEMP_STORE = "tempStore";
    public static final String PARALLEL_EXECUTOR = "parallel-executor";
    public static final String FILE_STORE_TRANSFORM_SET = "filestoreTransformSet";

    /**
     * Build the context by registering all necessary singletons and factories.
     *
     * @param usage The name of the application that will use the context
     * @return The configuration object factory types.
     */
    public static DiContext build(String usage) {
        MutableDiContext context = new MutableDiContext(FileStoreDiContext.class, usage);

        // Setup all file store factories - each prefix is used in the file store url like
        //  http://, s3://, sftp://
        // Others might use homed file store path only.
        context.registerSingleton(FileStoreSet.class, new DiFactory<FileStoreSet>() {
            @Override
            public FileStoreSet newInstance(DiSession session) throws DiTransientException {
                FileStoreSet manager = new FileStoreSet();
                // FileStoreSet.register lower-cases each prefix, and lookups lower-case the prefix
                // of the URL too, so "S3:" and "s3:" reach the same factory.
                manager.register("null", NullFileStore.FACTORY);
                manager.register("file", session.getInstance(DirFileStoreFactory.class));
                manager.register("sftp", SftpFileStore.FACTORY);

                // The "file" prefix and the default both resolve to the same DirFileStoreFactory
                // singleton, so a reference without a prefix is read as a directory path.
                manager.registerDefault(session.getInstance(DirFileStoreFactory.class)); // Defaults to directory stores without prefix.
                manager.register("mem", MemoryFileStore.FACTORY);
                manager.register("http", new HttpFileStore.HttpFileStoreFactory(session.getInstance(HttpRequestFactory.class)));
                manager.register(HttpsFileStore.PREFIX, new HttpsFileStore.HttpsFileStoreFactory(session.getInstance(HttpRequestFactory.class)));
                manager.register("classpath", ClasspathFileStore.FACTORY);
                manager.register("s3", session.getInstance(S3FileStoreFactory.class));
                manager.register("mirror", MirroredFileStore.FACTORY);
                manager.register("readonly", ReadOnlyFileStore.FACTORY);
                // The var factory receives a lookup of the String named VarFileStore from the root
                // session rather than a fixed value.
                manager.register("var", new VarFileStore.VarFileStoreFactory(
                    DiLookup.fromRoot(session, String.class, "VarFileStore")));
                return manager;
            }
        });
        context.registerSingleton(DirFileStoreFactory.class, new DiFactory<DirFileStoreFactory>() {
            @Override
            public DirFileStoreFactory newInstance(DiSession session) throws DiTransientException {
                return new DirFileStoreFactory();
            }
        });

        // Register only the default Amazon key store.
        context.registerInstance(AwsKeyStore.NULL);
        context.registerSingleton(S3FileStoreFactory.class, new DiFactoryStartup<S3FileStoreFactory>() {
            @Override
            public S3FileStoreFactory newInstance(DiSession session) throws DiTransientException {
                // The session is switched to the simple string converter before the lookups below,
                // so the TEMP_STORE lookup for a File goes through that converter.
                session = session.converter(DiConverterLocators.simpleString());
                File tempFolder = session.tryInstance(TEMP_STORE, File.class);
                // When no temp folder is configured, a new temp directory store is created and its
                // File backs the DirFileStore that is passed to the S3 factory.
                if (tempFolder == null) {
                    tempFolder = DirFileStore.newTemp("s3").toFile();
                }

                S3FileStoreFactory factory = new S3FileStoreFactory(
                    new DirFileStore(tempFolder), session.getInstance(AwsKeyStore.class));

                Executor executor = session.tryInstance(PARALLEL_EXECUTOR, Executor.class, null);
                // The executor is optional: tryInstance is given null as its default, and
                // withExecutor is only called when an executor is registered.
                if (executor != null) {
                    factory.withExecutor(executor);
                }
                return factory;
            }
        });

        // Registered per request rather than as a singleton; each ResourceLocator wraps the shared
        // FileStoreSet.
        context.registerRequest(ResourceLocator.class, new DiFactory<ResourceLocator>() {
            @Override
            public ResourceLocator newInstance(DiSession session) throws DiTransientException {
                return new ResourceLocator(session.getInstance(FileStoreSet.class));
            }
        });

        // The transform set is given a FactorySource rather than a locator, so each transform
        // lookup obtains its own ResourceLocator.
        context.registerRequest(FILE_STORE_TRANSFORM_SET, TransformSet.class, new DiFactory<TransformSet>() {
            @Override
            public TransformSet newInstance(DiSession session) throws DiTransientException {
                return new FileStoreTransformSet(session.getFactorySource(ResourceLocator.class));
            }
        });

        return context;
    }

    /**
     * Supplies transforms only when the source type is FileStore or FileRef, including their
     * subclasses. Any other lookup returns null, and there is no chained next set.
     */
    public static class FileStoreTransformSet implements TransformSet {
        private final FactorySource<ResourceLocator> resourceLocatorFactorySource;

        public FileStoreTransformSet(FactorySource<ResourceLocator> resourceLocatorFactorySource) {
            this.resourceLocatorFactorySource = resourceLocatorFactorySource;
        }

        @Override
        public List<Transform> findLocalTransformsFor(Transformer transformer, Class sourceType) {
            // The ClosableSet is closed in finally, whether a transform is returned, null is
            // returned or the lookup fails.
            ClosableSet closeableSet = new ClosableSet(getClass(), "getTransform");
            try {
                if (FileStore.class.isAssignableFrom(sourceType)) {
                    return Collections.<Transform>singletonList(new FileStoreTransform(closeableSet.getInstance(resourceLocatorFactorySource)));
                } else if (FileRef.class.isAssignableFrom(sourceType)) {
                    return Collections.<Transform>singletonList(new FileRefTransform(closeableSet.getInstance(resourceLocatorFactorySource)));
                }

                return null;
            } catch (DiTransientException e) {
                throw new DiFatalException(e);
            } finally {
                closeableSet.close();
            }
        }

        @Override
        public Transform findLocalTransformFor(Transformer transformer, Class sourceType, Class resultType) {
            // Lookup by source type and result type together is not supported and always returns
            // null.
            return null;
        }

        @Override
        public TransformSet getNext() {
            return null;
        }

        @Override
        public String toString() {
            return "FileStoreTransformLocator";
        }
    }

}
