/*
 * Static file-system helpers: a temp-folder location worked out once when the class loads,
 * uniquely named temp directories and files under it, recursive delete, filtered directory
 * listings, file-name edits, and lookup of a file across a list of search folders. The temp
 * helpers chain together: newTempFile calls newTempDir, and every newTempDir overload ends in the
 * two-argument form, which defaults its base to VM_TEMP_FOLDER.
 */
package welmevia.shared.util;

import welmevia.shared.io.IoUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class FileUtil {
    public static final int FILENAME_MAX_LENGTH = 128;
    public static File VM_TEMP_FOLDER;

    static {
        File f = null;
        try {
            // Creating a throwaway temp file is how the JVM's own temp directory is found; its
            // parent is kept and the file is deleted in the finally block.
            f = File.createTempFile("FileUtil", "test");
            VM_TEMP_FOLDER = f.getParentFile();
        }
        catch(IOException e) {
            // If no temp file can be made, the folder falls back to "tmp" under the first
            // file-system root.
            VM_TEMP_FOLDER = new File(File.listRoots()[0],"tmp");
        }
        finally {
            if(f!=null) {
                f.delete();
            }
        }
    }

    public static File incrementFilename(File source) {
        return new File(StringUtil.incrementFilename(source.getAbsolutePath()));
    }

    public static File newTempDir() {
        return newTempDir(VM_TEMP_FOLDER, null);
    }

    public static File newTempDir(String nameSuggestionInput) {
        return newTempDir(VM_TEMP_FOLDER, nameSuggestionInput);
    }

    public static File newTempDir(File base) {
        return newTempDir(base, null);
    }

    public static File newTempDir(File base, String nameSuggestionInput) {
        String uuid = StringUtil.uuid();
        SString nameSuggestion = SString.wrap(nameSuggestionInput).trim();
        String name;
        // A suggestion that is empty after trimming gives a bare uuid name. Otherwise the
        // suggestion is cut to at most one character more than the uuid's length and joined to the
        // uuid with an underscore, so " logs " becomes "logs_" followed by the uuid.
        if (nameSuggestion.isEmpty()) {
            name = uuid;
        } else {
            //trim to fit length
            name = nameSuggestion.substr(0, uuid.length() + 1).append("_").append(uuid).toString();
        }

        File dir = new File(base, name);

        dir.mkdirs();

        return dir;
    }

    public static File newTempFile(String filename, String content) throws IOException {
        // Each call makes a new directory, so two temp files with the same filename never collide.
        File tempDir = newTempDir();
        File temp = new File(tempDir, filename);
        IoUtil.write(content, temp);
        return temp;
    }

    public static File writeFile(File file, String content) throws IOException {
        IoUtil.write(content, file);
        return file;
    }

    /**
     * Deletes depth first: children go before their directory, because a directory must be empty
     * to be deleted. The walk stops and returns false at the first failure, and a null or already
     * absent file counts as success.
     */
    public static boolean deleteAll(File file) {
        if (file == null) {
            return true;
        }

        if (file.isDirectory()) {
            for (File child: file.listFiles()) {
                if(!deleteAll(child)) {
                    return false;
                }
            }
        }
        if (file.exists()) {
            return file.delete();
        }

        return true;
    }

    /**
     * Only regular, non-hidden files pass; as with File.listFiles, the result is null when from is
     * not a directory or cannot be read.
     */
    public static File[] listFiles(File from) {

        return from.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && !file.isHidden();
            }
        });
    }

    public static File[] listFiles(File from, final String nameEndsWith) {
        return from.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && !file.isHidden() && file.getName().endsWith(nameEndsWith);
            }
        });
    }

    /**
     * Works like the suffix filter above, except that hidden files are kept.
     */
    public static File[] listFilesIncludeHidden(File from, final String nameEndsWith) {
        return from.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(nameEndsWith);
            }
        });
    }

    public static File[] listDirs(File from) {

        return from.listFiles(new FileFilter(){
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden()
                        && (!file.getName().equals(".") || !file.getName().equals(".."));
            }

        });

    }

    /**
     * When breakAt yields no first part, the suffix goes on the end; otherwise it goes between the
     * two parts. For example, a split of "report.txt" into "report" and "txt" with "_v2" gives
     * "report_v2.txt".
     */
    public static String appendToNameBeforeExt(String name, String appendStr) {
        String[] parts = StringUtil.breakAt(name, ".", -1);
        if (parts[0] == null) {
            return name + appendStr;
        } else {
            return parts[0] + appendStr + "." + parts[1];
        }
    }

    public static File appendToNameBeforeExt(File file, String appendStr) {
        String origName = file.getName();
        String newName = appendToNameBeforeExt(origName, appendStr);
        return new File(file.getParentFile(), newName);
    }

    public static File findAt(String searchPath, String filename) {
        // Entries may be separated by commas or semicolons; the first folder holding the file
        // wins, and null means none did.
        String[] paths = searchPath.split("[,;]");
        return findAt(paths, filename);
    }

    public static File findAt(String[] searchPaths, String filename) {
        for (String path : searchPaths) {
            File command = new File(StringUtil.combine(path, "/", filename));
            if (command.exists()) {
                return command;
            }
        }
        return null;
    }

    public static String findPathAt(String searchPath, String filename) {
        File file = findAt(searchPath, filename);
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    public static String findPathAt(String[] searchPaths, String filename) {
        File file = findAt(searchPaths, filename);
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns the last path segment after stripping one leading and one trailing slash, so
     * "/a/b/c/" gives "c", "c" gives "c", and null gives an empty string.
     */
    public static String getDirectoryFromPath(String path) {
        if (path == null) {
            return "";
        }
        path = path.trim();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int lastSlashIndex = path.lastIndexOf("/");
        if (lastSlashIndex < 0) {
            return path;
        }
        return path.substring(lastSlashIndex+1);
    }
}
