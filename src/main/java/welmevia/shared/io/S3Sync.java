/*
 * Copies files and folder trees between any pair of local and S3 locations, carrying a permission
 * string along with each item. The instance sync parses both arguments into SFile or SFolder
 * objects and picks a copy case from their kinds. The static sync then recurses through folders,
 * writing files before subfolders. SFolder's create overloads read the source's name and
 * permissions, optionally apply an owner override, and pass the content to the destination
 * backend. On S3, permissions live in object user metadata, and folders are zero-length keys
 * ending in '/'.
 */
package welmevia.shared.io;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import welmevia.shared.collection.ConcurrentHashSet;
import welmevia.shared.collection.Maps;
import welmevia.shared.http.HttpStatusCode;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FileUtil;
import welmevia.shared.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class S3Sync {
    private static final Logger log = Logger.getLogger(S3Sync.class);
    private final AmazonS3Client service;

    public S3Sync(AmazonS3Client service) {
        this.service = service;
    }

    /**
     * Builds a client from the given key pair; any exception thrown during construction is
     * rethrown wrapped in IOExceptionWrapper.
     */
    public S3Sync(String accessKey, String secretKey) throws IOException {
        try {
            service = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
        } catch (Exception ex) {
            throw new IOExceptionWrapper(ex);
        }
    }

    public void sync(String source, String dest) throws IOException {
        sync(source, dest, null);
    }

    /**
     * There are four cases. Folder to folder recurses. File to folder writes the file into that
     * folder under its own name. Folder to file is rejected. File to file first checks that the
     * source exists, then writes into the destination file's parent folder under the destination's
     * name. userOverride is normalized with StringUtil.ifEmptyNull before use.
     */
    public void sync(String source, String dest, String userOverride) throws IOException {
        userOverride = StringUtil.ifEmptyNull(userOverride);
        Object sourceObj = toFolder(source);
        Object destObj = toFolder(dest);
        boolean sourceIsFolder = (sourceObj instanceof SFolder);
        boolean destIsFolder = (destObj instanceof SFolder);
        if (sourceIsFolder && destIsFolder) {
            sync((SFolder) sourceObj, (SFolder) destObj, userOverride);
        } else if ((!sourceIsFolder) && destIsFolder) {
            SFolder destFolder = (SFolder) destObj;
            destFolder.createNewFile((SFile) sourceObj, userOverride);
        } else if (sourceIsFolder || destIsFolder) {
            throw new IllegalArgumentException("Cannot sync from a Folder to a File");
        } else {
            SFile destFile = (SFile) destObj;
            SFile sourceFile =(SFile) sourceObj;
            if(sourceFile.exists())
            {
                SFolder destFolder = destFile.getFolder();
                String permissions = sourceFile.getPermissions();
                permissions = applyOverride(permissions, userOverride);
                destFolder.createNewFile(destFile.getName(), permissions, sourceFile);
            }
            else
            {
                throw new FileNotFoundException(source);
            }
        }
    }

    private static final Pattern s3FolderPattern = Pattern.compile("^[sS]3://([^/]+)(/(.+))?$");
    /**
     * User-metadata key under which the permission string is stored on S3 file objects and folder
     * markers.
     */
    private static final String S3_POSIX_PERM_KEY = "posix-perm";

    private Object toFolder(String input) throws IOExceptionWrapper {
        Matcher matcher = s3FolderPattern.matcher(input);
        if (matcher.matches()) {
            String bucketName = matcher.group(1);
            String path = matcher.group(3);
            // no path means the bucket root
            if(path == null || path.endsWith("/"))
                return new S3Folder(service, bucketName, path);
            else
                return new S3File(service, bucketName, path);
        } else {
            File file = new File(input);
            if (!file.isDirectory() && file.exists()) {
                return new LocalFile(file);
            } else {
                return new LocalFolder(file);
            }
        }
    }

    public static void sync(SFolder source, SFolder dest) throws IOException {
        sync(source, dest, null);
    }

    /**
     * Copies every listed file first, throwing FileNotFoundException for any listed file that no
     * longer exists. Then, for each subfolder, it creates the counterpart in dest with the
     * source's permissions (after any override) and recurses into that pair.
     */
    public static void sync(SFolder source, SFolder dest, String userOverride) throws IOException {
        userOverride = StringUtil.ifEmptyNull(userOverride);
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s -> %s", source, dest));
        }
        for (SFile sourceFile : source.listFiles()) {
            if(sourceFile.exists())
            {
                SFile destFile = dest.createNewFile(sourceFile, userOverride);
                if (log.isDebugEnabled()) {
                    log.debug(String.format("  %s -> %s", sourceFile, destFile));
                }
            }
            else
            {
                throw new FileNotFoundException(sourceFile.getName());
            }
        }
        for (SFolder innerSource : source.listFolders()) {
            SFolder innerDest = dest.createNewFolder(innerSource, userOverride);
            sync(innerSource, innerDest, userOverride);
        }
    }

    /**
     * Read side of a copy: being an InputStreamMessage, it can be passed straight to a folder's
     * createNewFile, and isRepeatable is true.
     */
    private static abstract class SFile implements InputStreamMessage {
        public abstract String getName();

        public abstract String getFullName();

        public abstract String getPermissions() throws IOException;

        @Override
        public abstract InputStream openInputStream() throws IOException;

        public abstract SFolder getFolder() throws IOException;

        @Override
        public abstract boolean exists();

        @Override
        public final String getFilename() {
            return getName();
        }

        @Override
        public final boolean isRepeatable() {
            return true;
        }

        @Override
        public final String toString() {
            return getFullName();
        }
    }

    /**
     * A null override returns permissions unchanged; otherwise the part StringUtil.tail takes
     * after ':' is kept and prefixed with the override and ':'.
     */
    private static String applyOverride(String permissions, String userOverride) {
        if (userOverride != null) {
            String bits = StringUtil.tail(permissions, ":", -1);
            permissions = StringUtil.combine(userOverride, ":", bits);
        }
        return permissions;
    }

    /**
     * The public overloads read the name and permissions from a source item and pass them to the
     * two abstract create methods that each backend implements.
     */
    private static abstract class SFolder {
        public abstract String getName();

        public abstract String getFullName();

        public abstract String getPermissions() throws IOException;

        public abstract List<SFolder> listFolders() throws IOException;

        public abstract List<SFile> listFiles() throws IOException;

        public final SFolder createNewFolder(SFolder folder) throws IOException {
            return createNewFolder(folder.getName(), folder.getPermissions());
        }

        public final SFolder createNewFolder(SFolder folder, String userOverride) throws IOException {
            String permissions = folder.getPermissions();
            permissions = S3Sync.applyOverride(permissions, userOverride);
            return createNewFolder(folder.getName(), permissions);
        }

        public abstract SFolder createNewFolder(String name, String permissions) throws IOException;

        public final SFile createNewFile(SFile file) throws IOException {
            return createNewFile(file.getName(), file.getPermissions(), file);
        }

        public final SFile createNewFile(SFile file, String userOverride) throws IOException {
            String permissions = file.getPermissions();
            permissions = S3Sync.applyOverride(permissions, userOverride);
            return createNewFile(file.getName(), permissions, file);
        }

        public abstract SFile createNewFile(String name, String permissions, InputStreamMessage source) throws IOException;

        @Override
        public final String toString() {
            return getFullName();
        }
    }

    private static class LocalFolder extends SFolder {
        private final File file;

        /**
         * mkdirs runs on every construction, so wrapping any path ensures the directory exists,
         * including a listed subfolder or a file's parent.
         */
        private LocalFolder(File file) {
            this.file = file;
            file.mkdirs();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getFullName() {
            return file.getAbsolutePath();
        }

        @Override
        public String getPermissions() throws IOException {
            return UnixUtil.getPermissions(file.getAbsolutePath());
        }

        @Override
        public List<SFolder> listFolders() {
            File[] folders = FileUtil.listDirs(this.file);
            List<SFolder> sfolders = new ArrayList<SFolder>(folders.length);
            for (File file : folders) {
                sfolders.add(new LocalFolder(file));
            }
            return sfolders;
        }

        @Override
        public List<SFile> listFiles() {
            File[] files = FileUtil.listFiles(this.file);
            List<SFile> sfiles = new ArrayList<SFile>(files.length);
            for (File file : files) {
                sfiles.add(new LocalFile(file));
            }
            return sfiles;
        }

        @Override
        public SFolder createNewFolder(String name, String permissions) throws IOException {
            // A source with no stored permission string, such as an S3 folder whose marker lacks
            // the metadata key, cannot be recreated locally and stops the sync here.
            if(StringUtil.isEmpty(permissions))
                throw new NullPointerException(name+": permission is empty");
            File newFile = new File(file, name);
            newFile.mkdirs();
            UnixUtil.setPermissions(newFile.getAbsolutePath(), permissions);
            return new LocalFolder(newFile);
        }

        @Override
        public SFile createNewFile(String name, String permissions, InputStreamMessage source) throws IOException {
            File newFile = new File(file, name);
            // Any existing file is removed before IoUtil.copy writes the new content, and the
            // permissions are applied only after the copy.
            if (newFile.exists()) {
                newFile.delete();
            }
            IoUtil.copy(source, newFile);
            UnixUtil.setPermissions(newFile.getAbsolutePath(), permissions);
            return new LocalFile(newFile);
        }

    }

    private static class LocalFile extends SFile {

        private final File file;

        private LocalFile(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getFullName() {
            return file.getAbsolutePath();
        }

        @Override
        public SFolder getFolder() {
            // getParentFile returns null for a bare relative name, and in that case this returns
            // null.
            File folder = file.getParentFile();
            if (folder == null) {
                return null;
            } else {
                return new LocalFolder(folder);
            }
        }

        @Override
        public String getPermissions() throws IOException {
            return UnixUtil.getPermissions(file.getAbsolutePath());
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new BufferedInputStream(new FileInputStream(file));
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public String getContentType() {
            // The content type is looked up from the file name; the S3 side stores it as object
            // metadata when uploading.
            return MimeType.fromString(file.getName()).type;
        }

        @Override
        public boolean exists() {
            return file.exists();
        }
    }

    private static class S3Folder extends SFolder {
        /**
         * Holds the bucket names this process has already passed to createBucket; it is checked
         * first, so later constructions for the same bucket skip the call.
         */
        private static final ConcurrentHashSet<String> buckets = new ConcurrentHashSet<String>(4);
        private final AmazonS3Client service;
        private final String bucket;
        private final String path;
        /**
         * Null until populateList or a parent's populateChildren fills them; volatile so the
         * double-checked lock in populateList sees the assigned lists.
         */
        private volatile List<SFolder> folders;
        private volatile List<SFile> files;
        private S3Object obj;
        private ObjectMetadata metadata = null;

        private S3Folder(AmazonS3Client service, String bucket, String path) {
            this.service = service;
            this.bucket = bucket;
            if (!buckets.contains(bucket)) {
                service.createBucket(bucket);
                buckets.add(bucket);
            }
            // Normalizes the path to '' for the bucket root, and makes a non-empty prefix end in
            // '/' (for example 'a/b' becomes 'a/b/'), so the prefix tests and key building below
            // can append names directly.
            path = StringUtil.ifEmpty(path, "");
            if (path.length() > 0 && !path.endsWith("/")) {
                path += "/";
            }
            this.path = path;
        }

        @Override
        public String getName() {
            // Derives the last path segment from the stored prefix with StringUtil.head and tail
            // around '/'; this is the name createNewFolder uses on the destination side.
            return StringUtil.tail(StringUtil.head(path, "/", -1), "/", -1);
        }

        @Override
        public String getFullName() {
            return String.format("s3://%s/%s", bucket, path);
        }

        @Override
        public String getPermissions() throws IOException {
            try {
                // The metadata is fetched once and cached. A client error, for example when no
                // marker object exists at this key, yields null permissions.
                if (metadata == null) {
                    metadata = service.getObjectMetadata(bucket, path);
                }
                return metadata.getUserMetadata().get(S3_POSIX_PERM_KEY);
            } catch (AmazonClientException e) {
                return null;
            }
        }

        private void populateList() throws IOException {
            // Double-checked lock: once the lists exist, the volatile read skips locking, and the
            // second check inside the lock stops two threads from listing the same prefix.
            if (folders == null) {
                synchronized (this) {
                    if (folders == null) {
                        try {
                            // Lists all keys under this prefix in one call, including deeper ones.
                            // Sorting places each folder marker directly before the keys beneath
                            // it, so populateChildren can consume them in a single pass.
                            List<S3ObjectSummary> objects = service.listObjects(bucket, path).getObjectSummaries();
                            String[] keys = new String[objects.size()];
                            int i = 0;
                            int folderCount = 0;
                            for (S3ObjectSummary item : objects) {
                                keys[i] = item.getKey();
                                i++;
                                if (item.getKey().endsWith("/")) {
                                    ++folderCount;
                                }
                            }
                            Arrays.sort(keys);
                            populateChildren(keys, 0);
                        } catch (AmazonClientException e) {
                            throw new IOExceptionWrapper(e);
                        }
                    }
                }
            }
        }

        /**
         * Given the sorted keys array, starting at index i, find my children.
         *
         * @return the index of the first key that is not under this folder
         */
        private int populateChildren(String[] keys, int i) {
            folders = new LinkedList<SFolder>();
            files = new LinkedList<SFile>();
            while (i < keys.length) {
                String key = keys[i];
                // In sorted order a folder's keys are contiguous, so the first key outside the
                // prefix ends this folder's run and is left for the caller.
                if (!key.startsWith(path)) {
                    break;
                }

                String name = key.substring(path.length());
                ++i;
                // The key equal to path itself is this folder's own marker and is skipped.
                if (name.length() == 0) {
                    continue;
                }
                int indexOfSlash = name.indexOf('/');
                // Only a name whose single '/' is its last character is a direct subfolder, and a
                // deeper key without its folder marker falls to the exception branch. Example:
                // path 'a/' with keys 'a/', 'a/b/', 'a/b/c.txt', 'a/d.txt' skips 'a/', then
                // creates folder b, which takes 'a/b/c.txt' and returns 3; 'a/d.txt' then becomes
                // a file here.
                if (indexOfSlash == name.length() - 1) {//is a folder
                    // Created with the full key as its prefix, and its lists are filled by the
                    // recursive call, so listing it later makes no further service request.
                    S3Folder folder = new S3Folder(service, bucket, key);
                    i = folder.populateChildren(keys, i);
                    folders.add(folder);
                } else if (indexOfSlash > 0) {
                    //this should not happen
                    throw new IllegalStateException(String.format("Sorting is bad?,but have children for it, unexpected {path:%s key:%s}", path, key));
                } else { //isA file
                    S3File file = new S3File(service, bucket, key);
                    //No sub files here
                    files.add(file);
                }
            }
            return i;
        }

        @Override
        public List<SFolder> listFolders() throws IOException {
            populateList();
            return folders;
        }

        @Override
        public List<SFile> listFiles() throws IOException {
            populateList();
            return files;
        }

        /**
         * Clears the cached lists so the next listFolders or listFiles call lists the bucket
         * again.
         */
        public void reset() {
            folders = null;
            files = null;
        }

        @Override
        public SFolder createNewFolder(String name, String permissions) throws IOException {
            try {
                // Writes a zero-length marker key ending in '/' that carries the permissions;
                // populateChildren later recognizes this marker as a folder.
                String fullname = path + name + "/";
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("application/folder");
                metadata.setContentLength(0);
                metadata.setUserMetadata(Maps.map(S3_POSIX_PERM_KEY, permissions));
                service.putObject(bucket, fullname, new ByteArrayInputStream(new byte[0]), metadata);
                return new S3Folder(service, bucket, fullname);
            } catch (AmazonClientException e) {
                throw new IOExceptionWrapper(e);
            }
        }

        @Override
        public SFile createNewFile(String name, String permissions, InputStreamMessage source) throws IOException {
            InputStream stream = null;
            try {
                ObjectMetadata metadata = new ObjectMetadata();
                // Type and length are read from the source before its stream is opened; for an
                // S3File source they come from loadMetadata. The stream is closed in finally
                // whether or not the upload succeeds.
                metadata.setContentType(source.getContentType());
                metadata.setContentLength(source.getLength());
                metadata.setUserMetadata(Maps.map(S3_POSIX_PERM_KEY, permissions));
                stream = source.openInputStream();
                service.putObject(bucket, path + name, stream, metadata);
                return new S3File(service, bucket, path + name);
            } catch (AmazonClientException e) {
                throw new IOExceptionWrapper("Error Creating: " + path + name, e);
            } finally {
                IoUtil.close(stream);
            }
        }
    }

    private static class S3File extends SFile {
        private final AmazonS3Client service;
        private final String bucketName;
        private final String path;
        private S3Object obj;
        private ObjectMetadata metadata;
        /**
         * Null until loadMetadata or openInputStream learns whether the key exists.
         */
        private volatile Boolean exists = null;

        /**
         * Built from an already fetched object, so the metadata is known and the key is marked as
         * existing without another request.
         */
        private S3File(AmazonS3Client service, S3Object obj) {
            this(service, obj.getBucketName(), obj.getKey());
            this.obj = obj;
            this.metadata = obj.getObjectMetadata();
            exists = true;
        }

        private S3File(AmazonS3Client service, String bucketName, String path) {
            this.service = service;
            this.bucketName = bucketName;
            this.path = path;
        }

        @Override
        public String getName() {
            return StringUtil.tail(path, "/", -1, true);
        }

        @Override
        public String getFullName() {
            return String.format("s3://%s/%s", this.bucketName, this.path);
        }

        @Override
        public SFolder getFolder() throws IOException {
            // The part of the key before its last '/' becomes an S3Folder, whose constructor adds
            // the trailing '/'.
            String folderPath = StringUtil.head(path, "/", -1, false);
            return new S3Folder(service, bucketName, folderPath);
        }

        private void loadMetadata() {
            // Only the first call asks the service. A 404 marks the key missing and leaves
            // metadata null, so getPermissions returns null, getLength returns 0 and
            // getContentType returns an empty string. Other service errors propagate.
            if (exists == null) {
                try {
                    metadata = service.getObjectMetadata(bucketName, path);
                    exists = true;
                } catch (AmazonServiceException ex) {
                    if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                        exists = false;
                    } else {
                        throw ex;
                    }
                }
            }
        }

        @Override
        public String getPermissions() throws IOException {
            loadMetadata();
            if (metadata != null) {
                return metadata.getUserMetadata().get(S3_POSIX_PERM_KEY);
            } else {
                return null;
            }
        }

        @Override
        public long getLength() {
            loadMetadata();
            if (metadata != null) {
                return metadata.getContentLength();
            } else {
                return 0;
            }
        }

        @Override
        public String getContentType() {
            loadMetadata();
            if (metadata != null) {
                return metadata.getContentType();
            } else {
                return "";
            }
        }

        @Override
        public boolean exists() {
            // Asks the service on every call rather than reading the cached exists flag; only a
            // 404 gives false.
            try {
                service.getObjectMetadata(bucketName, path);
                return true;
            } catch (AmazonServiceException ex) {
                if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                    return false;
                } else {
                    throw ex;
                }
            }
        }

        @Override
        public InputStream openInputStream() throws IOException {
            try {
                // Fetching the object also refreshes the metadata and marks the key as existing.
                obj = service.getObject(bucketName, path);
                metadata = obj.getObjectMetadata();
                exists = true;
                InputStreamWrapper input = new InputStreamWrapper(obj.getObjectContent());
                // Closing the returned wrapper also closes the S3 content stream; an IOException
                // from that close is ignored.
                input.withClosePostListener(new Closable() {
                    @Override
                    public void close() {
                        try {
                            obj.getObjectContent().close();
                        } catch (IOException e) {
                            //intentional
                        }
                    }
                });
                return input;
            } catch (AmazonServiceException ex) {
                // A missing key becomes a FileNotFoundException carrying the file name; other
                // service errors are wrapped in an IOException.
                if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                    exists = false;
                    throw new FileNotFoundException(getName());
                } else {
                    throw new IOException(ex);
                }
            }
        }
    }
}
