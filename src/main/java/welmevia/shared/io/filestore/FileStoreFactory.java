package welmevia.shared.io.filestore;

import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.io.IOException;

/**
 * Typically there are multiple prefixes supported by different file store implementations.
 */
public abstract class FileStoreFactory {

    /**
     * Separate the file path in store part (first part) and filename part (second part).  Note that the characters
     * identifying the separator must be url compatible.
     *
     * @param path The directory/file/@id/@id_number - the separation char is usually handled inside the file store -
     *             except for the id_number
     * @return The store part (first part, maybe null) and filename part (second part).
     */
    public static String[] toStoreAndFile(final String path) {
        // Splits at the last '/', so "dir/sub/file.txt" becomes "dir/sub" and "file.txt".
        String[] parts = StringUtil.splitAtFromRight(path, "/");

        // It the path did not have such a character - try the file store separator ":" from the left.
        // Especially for Windows.
        if (parts[1] == null) {
            // With no '/', "C:file.txt" splits at the first ':' into "C:" and "file.txt".
            parts = StringUtil.splitAt(path, ":");
            if (parts[1] != null) {
                // For external processing - include back in the first part (in case the prefix is not registered).
                parts[0] += ":";
            } else {
                // The root of the file store - so any indication is an empty root (other than the implicit ":" was found).
                parts[0] = "";
                // Neither separator is present, so "file.txt" becomes "" and "file.txt".
                parts[1] = path;
            }
        } else if (parts[0].length() == 0 || parts[0].endsWith(":")) {
            // An indication for a root of a file store, e.g. "/file.txt" or "classpath:/file.txt".
            parts[0] += "/";
        }

        // A leading '/' yields an empty store part, which is turned into "/", and "prefix:/file.txt"
        // keeps its root as "prefix:/". For example, "/file.txt" becomes "/" and "file.txt".
        return parts;
    }

    /**
     * Provides access to the file store
     *
     * @param path The directory/file/@id/@id_number - the separation char is usually handled inside the file store -
     *             except for the id_number
     * @return The associated file store at root position.
     */
    public abstract FileStore getFileStore(ResourceLocator locator, String path)
        throws TransformException, IOException;

    /**
     * Provides direct access to the file behind the url.
     *
     * @param url The directory/file/@id/@id_number - the separation char is usually handled inside the file store -
     *            except for the id_number
     * @return The reference to the file in its store.
     */
    public final FileRef getFileRef(ResourceLocator locator, String url) throws TransformException, IOException {
        // The store is resolved from the store part only, and the file part is kept as the name
        // inside it.
        String[] parts = toStoreAndFile(url);
        FileStore store = getFileStore(locator, parts[0]);
        return new FileRef(store, parts[1]);
    }
}
