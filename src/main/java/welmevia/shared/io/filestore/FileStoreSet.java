package welmevia.shared.io.filestore;

import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A helper list for a group of factories.  The default way it works is to use a FileStoreFactory based on
 * a prefix. References without a prefix use the default factory.
 */
public class FileStoreSet extends FileStoreFactory {
    private static final Logger log = Logger.getLogger(FileStoreSet.class);

    /**
     * An optional chained set, consulted only for prefixes unknown here.
     */
    private final FileStoreSet next;
    private final Map<String, FileStoreFactory> prefixToFactory = new HashMap<>(5);
    /**
     * This placeholder throws for every reference until registerDefault() replaces it.
     */
    private FileStoreFactory defaultFactory = new FileStoreFactory() {
        @Override
        public FileStore getFileStore(ResourceLocator locator, String path) {
            throw new IllegalArgumentException("No FileStore defined for this reference \"" + path + "\"");
        }
    };

    public FileStoreSet() {
        this(null);
    }

    public FileStoreSet(final FileStoreSet next) {
        this.next = next;
    }

    /**
     * Register a new store based on the prefix.
     *
     * @param prefix  The prefix without ":"; it is stored in lower case.
     * @param factory The factory to create the file store.
     */
    public void register(String prefix, FileStoreFactory factory) {
        // Lower case keys make lookups case-insensitive, matching the lower-casing in
        // getFactory().
        prefixToFactory.put(prefix.toLowerCase(), factory);
    }

    /**
     * Set a default factory for stores without a prefix.
     */
    public void registerDefault(FileStoreFactory factory) {
        defaultFactory = factory;
    }

    /**
     * Access an factory for a file store url.  If the url has no prefix then the default factory is used (usually
     * a directory file store).
     *
     * @param url The url to the file store with or without a prefix.
     * @return The matching factory.
     * @throws TransformException If the prefix is unknown.
     */
    public FileStoreFactory getFactory(String url) throws TransformException {
        // A null url maps to the null store factory instead of failing.
        if (url == null) {
            return NullFileStore.FACTORY;
        }

        String prefix = StringUtil.head(url, ":", false);
        // A missing or empty prefix selects the default factory, and the chained set is never
        // consulted for it.
        if ((prefix == null) || (prefix.length() == 0)) {
            return defaultFactory;
        }

        prefix = prefix.toLowerCase();
        FileStoreFactory factory = prefixToFactory.get(prefix);
        // Local registrations shadow the chained set. The unknown-prefix error is raised only by
        // the last set in the chain.
        if (factory == null) {
            if (next == null) {
                String message = "Unknown FileStore prefix: \"" + prefix + "\"";
                log.fatal(message);
                throw new TransformException(message);
            } else {
                factory = next.getFactory(url);
            }
        }

        return factory;
    }

    @Override
    public FileStore getFileStore(ResourceLocator locator, String url) throws IOException, TransformException {
        FileStoreFactory factory = getFactory(url);
        // The factory receives the url with its prefix and ':' removed. For example,
        // "s3:bucket/dir" passes on "bucket/dir".
        String rest = StringUtil.tail(url, ":", 1, true);
        return factory.getFileStore(locator, rest);
    }

}
