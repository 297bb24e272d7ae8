/*
 * Turns "file:" references into DirFileStore instances and resolves paths that begin with "@"
 * against named roots. A root is looked up first in the map filled by addRoot, then through the
 * optional rootLookup. A lookup exception is logged and the root treated as unknown; an unknown
 * root throws NullPointerException. A null remainder becomes "." and an empty one "/".
 */
package welmevia.shared.io.filestore;

import welmevia.shared.predicate.SingleLookup;
import welmevia.shared.util.SString;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

@SuppressWarnings({"UnusedDeclaration"})
public class DirFileStoreFactory extends FileStoreFactory {

  private static final Logger log = Logger.getLogger(DirFileStoreFactory.class);
  public static final String PREFIX = "file";
  public static final String ROOTED_PREFIX = "@";

  // A concurrent map and a volatile lookup let addRoot and setRootLookup be called while
  // references are being resolved.
  private final ConcurrentMap<String, String> roots;
  private volatile SingleLookup<String, String> rootLookup;

  public DirFileStoreFactory() {
    this.roots = new ConcurrentHashMap<String, String>(4);
  }

  public DirFileStoreFactory addRoot(String name, String path) {
    roots.put(name, path);
    return this;
  }

  public void setRootLookup(SingleLookup<String, String> lookup) {
    this.rootLookup = lookup;
  }

  public FileStore getFileStore(ResourceLocator locator, String input) throws IOException {
    SString ref = new SString(input).trimHead(PREFIX + ":");
    if (ref.startsWith(ROOTED_PREFIX)) {
      // The root name is the text after "@" up to the first slash.
      SString rootName = ref.substr(1).head("/", 1, true);
      String rootPath = roots.get(rootName.toString());
      if (rootPath == null && rootLookup != null) {
        try {
          rootPath = rootLookup.lookup(rootName.toString());
        }
        catch (Exception ex) {
          log.warn("Unable to lookup root:" + rootName, ex);
        }
      }
      if (rootPath == null) {
        throw new NullPointerException(String.format("Unknown RootPath:\"%s\" in Ref:\"%s\"", rootName, input));
      }
      // The rest after the first slash is joined under the root's path. For example, with root
      // "data" mapped to "/srv/data", "file:@data/a/b" becomes "/srv/data/a/b".
      ref = ref.tail("/", 1, false).prepend(rootPath, "/");
    }
    if (ref.isNull()) {
      ref = SString.wrap(".");
    }
    else if (ref.length() == 0) {  //empty reference after the prefix means root
      ref = SString.wrap("/");
    }

    return new DirFileStore(ref.toString());
  }
}
