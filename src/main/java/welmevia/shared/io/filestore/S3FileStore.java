/*
 * Stores files as objects in one S3 bucket under the key prefix held by an S3Reference, behind the
 * FileStore contract. Every name passed in is joined to that prefix by addPrefix before a client
 * call, and listed keys are stripped back with removePrefix. Writes are staged on a local
 * temporary store: payloads under 5 MB go up in one put, while larger or unknown-length streams
 * and large S3-to-S3 copies go through MultiPartUploader, which cuts data into parts and hands
 * uploads to the supplied executor. SDK exceptions are turned by the rethrow helpers into
 * IOException or the store's not-found and not-allowed exceptions. Sub-stores made by newStore,
 * getStore and newBucket reuse the same client, temp store and executor.
 */
package welmevia.shared.io.filestore;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.CopyPartResult;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetObjectTaggingRequest;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import welmevia.shared.collection.Page;
import welmevia.shared.collection.SKeyValue;
import welmevia.shared.concurrent.CountDownBarrier;
import welmevia.shared.concurrent.Executors;
import welmevia.shared.http.HttpCodeException;
import welmevia.shared.http.HttpStatusCode;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.OutputStreamWrapper;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Attempt;
import welmevia.shared.util.BackoffStrategy;
import welmevia.shared.util.BooleanUtil;
import welmevia.shared.util.ExponentialBackoffStrategy;
import welmevia.shared.util.FileUtil;
import welmevia.shared.util.FutureDate;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;
import welmevia.shared.util.Wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class S3FileStore extends FileStore implements Serializable {

    private static final Logger log = Logger.getLogger(S3FileStore.class);
    /**
     * Default endpoint; newClient compares the endpoint system property against this exact string
     * to decide whether another server is being addressed.
     */
    protected static final String S3_ENDPOINT = "s3-external-1.amazonaws.com";
    /**
     * Region used by newClient when the reference carries none.
     */
    protected static final String S3_REGION = "us-east-1";
    /** System property naming another S3 address (an S3-compatible server): addressed path-style, unchunked. */
    public static final String ENDPOINT_PROPERTY = "aws.s3.endpoint";
    /**
     * Threshold for a single put in createNew: declared lengths from 0 up to one byte below this
     * go up in one request. It equals MultiPartUploader.MIN_PART_SIZE, so anything at or above it
     * can form at least one full part.
     */
    private static final long MAX_SIZE_BEFORE_CHUNK = SizeInBytes.MB(5).toLong();

    /**
     * Collapses a null ref, a store that is not S3 and a missing object into S3StorageType.NULL,
     * so callers only see IOException for other failures.
     */
    public static S3StorageType getStorageType(FileRef file) throws FileStoreFileNotFoundException, IOException {

        if (file == null) {
            return S3StorageType.NULL;
        }
        S3FileStore store = file.getFileStore().castTo(S3FileStore.class);
        if (store == null) {
            return S3StorageType.NULL;
        }
        try {
            return store.getStorageType(file.getName());
        } catch (FileStoreFileNotFoundException ex) {
            return S3StorageType.NULL;
        }
    }

    /**
     * Delegates to isS3FileStore, which accepts any store for which castTo returns an S3FileStore.
     */
    public static boolean isS3FileRef(FileRef file) {
        return isS3FileStore(file.getFileStore());
    }

    public static String getUrlFromS3FileRef(FileRef file) {
        if (!isS3FileRef(file)) {
            throw new IllegalArgumentException("Not an S3 FileRef: " + file);
        }
        return "s3://" + StringUtil.tail(file.getReference(), "@");
    }

    public static boolean isS3FileStore(FileStore fileStore) {
        return fileStore.castTo(S3FileStore.class) != null;
    }

    public static String getUrlFromS3FileStore(FileStore fileStore) {
        if (!isS3FileStore(fileStore)) {
            throw new IllegalArgumentException("Not an S3 FileStore: " + fileStore);
        }
        return "s3://" + StringUtil.tail(fileStore.getReference(), "@");
    }

    /**
     * Reads the endpoint from ENDPOINT_PROPERTY, defaulting to S3_ENDPOINT. Any other value turns
     * on path-style addressing and turns off chunked encoding; response metadata caching is always
     * off.
     */
    public static AmazonS3 newClient(AWSCredentialsProvider provider, S3Reference ref) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, S3_ENDPOINT);
        boolean otherServer = !S3_ENDPOINT.equals(endpoint);
        return AmazonS3ClientBuilder.standard()
                .withPathStyleAccessEnabled(otherServer).withChunkedEncodingDisabled(otherServer)
                .withCredentials(provider)
                .withClientConfiguration(
                        new ClientConfiguration().withCacheResponseMetadata(false)
                )
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, ref.getRegion() == null ? S3_REGION : ref.getRegion()))
                .build();
    }

    /**
     * Builds a standalone store: the reference string is deserialized, a fresh temp directory
     * store named "s3-temp" stages uploads, and Executors.RUN_IN_CALLER is passed as the multipart
     * executor.
     */
    public static S3FileStore newFileStore(String fileStoreRef, AWSCredentialsProvider awsCredentialsProvider) throws IOException {
        S3Reference ref = S3Reference.deserialize(fileStoreRef);
        FileStore localTemp = DirFileStore.newTemp("s3-temp");
        Executor executor = Executors.RUN_IN_CALLER;
        AmazonS3 client = newClient(awsCredentialsProvider, ref);
        return new S3FileStore(client, ref, localTemp, executor);
    }

    /**
     * Shared by every store derived from this one through newBucket, newStore and getStore.
     */
    private final AmazonS3 client;
    private final String bucketName;
    private final S3Reference reference;
    private final FileStore localTempStore;
    private final Executor executor;
    /**
     * When true, S3-to-S3 copies below 5 GB use one server-side copyObject; when false every
     * S3-to-S3 copy goes through the multipart path.
     */
    private boolean useMetaCopy = true;

    /**
     * @param client   aws client API
     * @param reference s3 reference
     * @param localTempStore temp disk cache
     * @param executor multipart uploader thread pool
     */
    public S3FileStore(AmazonS3 client, S3Reference reference, FileStore localTempStore, Executor executor) throws IOException {
        this.client = client;
        // Trimmed once here; isSameRoot and every request use this trimmed name.
        this.bucketName = reference.getBucketName().trim();
        this.reference = reference;
        this.localTempStore = localTempStore;
        this.executor = executor;

        // Uploads stage data through java.io.File objects taken from this store (toFileObj,
        // toFile), so a non-local temp store is refused at construction.
        AssertUtil.assertTrue(localTempStore.isLocalFileSystem(), "TempLocalStore must be local");
    }

    public String getAlias() {
        return this.reference.getAlias();
    }

    public void useMetaCopy(boolean enabled) {
        useMetaCopy = enabled;
    }

    @Override
    public boolean isSameRoot(FileStore store) {
        if (store == null) {
            return false;
        }
        S3FileStore inner = store.castTo(S3FileStore.class);
        if (inner == null) {
            return false;
        }
        return getBucketName().equals(inner.getBucketName());
    }

    @NotNull
    public S3FileStore newBucket(String bucketName) throws IOException {
        return new S3FileStore(client, this.reference.newBucket(bucketName), this.localTempStore, this.executor);
    }

    @Override
    @NotNull
    public FileStore newStore(String path) {
        try {
            return new S3FileStore(client, this.reference.newPath(path), this.localTempStore, this.executor);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    @NotNull
    public FileStore getStore(String subname) {
        try {
            return new S3FileStore(this.client, this.reference.newSubPath(subname), this.localTempStore, this.executor);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Combines two calls: a listing with the full key as prefix, whose first summary supplies the
     * storage class, and a metadata call for the restore expiry and ongoing-restore flag. The
     * listing matches every key that starts with the full key.
     */
    public S3StorageType getStorageType(String name) throws FileStoreFileNotFoundException, IOException {
        try {
            String fullname = addPrefix(name);
            List<S3ObjectSummary> objs = this.client.listObjects(bucketName, fullname).getObjectSummaries();
            // No listed key starts with the name, so the object is reported missing without a
            // metadata request.
            if (objs.isEmpty()) {
                throw new FileStoreFileNotFoundException(getReference(name));
            }
            ObjectMetadata meta = this.client.getObjectMetadata(bucketName, fullname);
            // Storage class is trimmed and lower-cased, and becomes an empty string when S3
            // reports none; a missing ongoing-restore flag counts as false.
            return new S3StorageType(
                    SString.wrap(objs.get(0).getStorageClass()).trim().toLower().toStringOrEmpty(),
                    meta.getRestoreExpirationTime(),
                    BooleanUtil.isTrue(meta.getOngoingRestore())
            );
        } catch (AmazonClientException ex) {
            // A 404 or NoSuchKey from the metadata call becomes FileStoreFileNotFoundException;
            // anything else becomes IOException.
            throw rethrowInfoRequest(ex, "getStorageType", getReference(name));
        }
    }

    /**
     * Requests a restore of an archived object.
     * @param ref fileRef
     * @param keepDays how many days to keep the restored copy
     * @throws IOException
     * @throws FileStoreFileNotFoundException
     * @throws S3RestoreAlreadyInProgressException
     */
    public static void restore(FileRef ref, int keepDays) throws IOException, FileStoreFileNotFoundException, FileStoreNotAllowedException {
        // Stores that are not S3 make this a no-op rather than an error.
        S3FileStore store = ref.getFileStore().castTo(S3FileStore.class);
        if (store == null) {
            return;
        }
        store.restore(ref.getName(), keepDays);
    }

    /**
     * Asks S3 to restore an archived object for keepDays. AccessDenied becomes
     * FileStoreNotAllowedException, RestoreAlreadyInProgress is thrown as
     * S3RestoreAlreadyInProgressException, and 404 or NoSuchKey becomes
     * FileStoreFileNotFoundException, all through rethrowChangeRequest.
     */
    public void restore(String name, int keepDays) throws IOException, FileStoreFileNotFoundException, FileStoreNotAllowedException {
        RestoreObjectRequest request = new RestoreObjectRequest(bucketName, addPrefix(name), keepDays);
        try {
            client.restoreObjectV2(request);
        } catch (AmazonClientException ex) {
            throw rethrowChangeRequest(ex, "restore", getReference(name), String.valueOf(keepDays));
        }
    }

    /**
     * Only valid for Glacier, either it is Stored in Glacier or "IsRestoreInProgress"
     * @param ref fileRef
     * @return true or false
     * @throws FileStoreFileNotFoundException
     * @throws IOException when unable to contact remote AWS S3
     */
    public static boolean isRestoreInProgress(FileRef ref) throws FileStoreFileNotFoundException, IOException {
        // Stores that are not S3 report false.
        S3FileStore store = ref.getFileStore().castTo(S3FileStore.class);
        if (store == null) {
            return false;
        }
        return store.isRestoreInProgress(ref.getName());
    }

    /**
     * Only valid for Glacier, either it is Stored in Glacier or "IsRestoreInProgress"
     * @param name fileRef
     * @return true or false
     * @throws FileStoreFileNotFoundException
     * @throws IOException
     */
    public boolean isRestoreInProgress(String name) throws FileStoreFileNotFoundException, IOException {
        // Reads only the object metadata; a null ongoing-restore flag means S3 sent no restore
        // information, which is reported as false.
        try {
            ObjectMetadata response = client.getObjectMetadata(bucketName, addPrefix(name));
            Boolean value = response.getOngoingRestore();
            if (value == null) {
                return false;
            }
            return value;
        } catch (AmazonClientException ex) {
            throw rethrowInfoRequest(ex, "isRestoreInProgress", getReference(name));
        } catch (NullPointerException ex) {
            return false; //missing restore information counts as not in progress
        }
    }

    /**
     * @param filename      filename to upload to privately
     * @param contentType   disposition and content type of the downloaded file
     * @param expiresAt     when the url expires
     * @return              a valid upload url with content type and expiry information
     */
    @NotNull
    public String generatePresignedPut(String filename, String contentType, FutureDate expiresAt) {
        // Signs a PUT URL locally through the SDK. The content type becomes part of the signature,
        // so the later upload must send the same Content-Type header or S3 rejects it.
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(this.bucketName, addPrefix(filename), HttpMethod.PUT);
        request.setContentType(contentType);
        request.setExpiration(expiresAt.toDate());
        URL url = this.client.generatePresignedUrl(request);
        return url.toString();
    }

    public FileStore getLocalTempStore() {
        return this.localTempStore;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return this.reference.getPrefix();
    }

    @Override
    public String getName() {
        return FileUtil.getDirectoryFromPath(this.reference.getPrefix());
    }

    @Override
    public String getPath() {
        // The prefix with any trailing "/" trimmed off.
        return SString.wrap(this.reference.getPrefix()).trimTail("/").toString();
    }

    @Override
    public FileStore getInnerFileStore() {
        // An S3 store wraps no other store.
        return null;
    }

    @Override
    public SizeInBytes getFree() throws IOException {
        // Free space is not reported for S3; callers get zero.
        return SizeInBytes.ZERO;
    }

    /**
     * Every object key sent to S3 is built here from the reference prefix, "/" and the name;
     * removePrefix reverses it for keys coming back from listings.
     */
    private String addPrefix(String filename) {
        return StringUtil.combine(this.reference.getPrefix(),"/",filename);
    }

    private String removePrefix(String filename) {
        return StringUtil.removePrefix(this.reference.getPrefix(),filename);
    }

    @Override
    public boolean exists(String filename) throws IOException {
        String ref = addPrefix(filename);
        try {
            this.client.getObjectMetadata(bucketName, ref);
            return true;
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                return false;
            }
            throw new IOException("exists(" + getReference(filename) + ")", ex);
        } catch (Exception ex) {
            throw new IOException("exists(" + getReference(filename) + ")", ex);
        }
    }

    @Override
    public FileNode getNode(String subname) throws IOException {
        // Existing objects become file nodes; any other name is treated as a sub-store, even when
        // no keys lie under it.
        if (exists(subname)) {
            return getFile(subname);
        }
        return getStore(subname);
    }

    @Override
    public void remove() throws IOException {
        String filename = this.reference.getPrefix();
        if (StringUtil.isEmptyTrim(filename)) { //protect against remove(s3://bucket/)
            return;
        }
        try {
            log.debug(String.format("deleting:%s", filename));
            this.client.deleteObject(this.bucketName, filename);
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() != HttpStatusCode.CLIENT_NOT_FOUND) { // if it is 404, its fine
                log.debug(String.format("error.deleting:%s, continue", filename), ex);
            }
        } catch (AmazonClientException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void rename(String oldname, String newname) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        String oldref = addPrefix(oldname);
        String newref = addPrefix(newname);
        try {
            this.client.copyObject(this.bucketName, oldref, this.bucketName, newref);
            this.client.deleteObject(this.bucketName, oldref);
        } catch (AmazonClientException ex) {
            throw rethrowChangeRequest(ex, "rename", getReference(oldname), getReference(newname));
        }
    }

    @Override
    public void remove(String filename)  throws IOException, FileStoreNotAllowedException {
        String key = addPrefix(filename);
        try {
            try {
                this.client.deleteObject(this.bucketName, key);
            } catch (AmazonServiceException ex) {
                if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                    return;
                }
                throw rethrowChangeRequest(ex, "remove", getReference(filename));
            } catch (AmazonClientException ex) {
                throw rethrowChangeRequest(ex, "remove", getReference(filename));
            }
        } catch (FileStoreFileNotFoundException ex) {
            //a missing file counts as removed
        }
    }

    /**
     * Tags come back sorted by key, so the result order does not depend on S3's order.
     */
    public List<SKeyValue> getTags(String filename) {
        List<Tag> tags = this.client.getObjectTagging(new GetObjectTaggingRequest(this.bucketName,addPrefix(filename))).getTagSet();
        return tags.stream().map(tag -> new SKeyValue(tag.getKey(),tag.getValue())).sorted((o1, o2) -> o1.getKey().compareTo(o2.getKey())).collect(Collectors.toList());
    }

    /**
     * Sends the whole tag set in one request, so tags not in the list are replaced.
     */
    public void setTags(String filename, List<SKeyValue> tags) {
        List<Tag> awsTags = tags.stream().map(keyValue -> new Tag(keyValue.getKey(),keyValue.getValue())).collect(Collectors.toList());
        this.client.setObjectTagging(new SetObjectTaggingRequest(bucketName,addPrefix(filename),new ObjectTagging(awsTags)));
    }

    /**
     * Returns the object's ACL; a missing object becomes FileStoreFileNotFoundException through
     * rethrowInfoRequest.
     */
    public AccessControlList getPermissions(String filename) throws FileStoreFileNotFoundException, IOException {
        try {
            String realFilename = addPrefix(filename);
            return this.client.getObjectAcl(this.bucketName, realFilename);
        } catch (AmazonClientException ex) {
            throw rethrowInfoRequest(ex, "getPermissions", getReference(filename));
        }
    }

    /**
     * Formats the ACL as Owner:"name", Grants:[{Grantee:"x", Permissions:"READ"}, ...], using the
     * display name for canonical grantees and the identifier for the others. A missing object
     * yields an empty string instead of an exception.
     */
    public String getPermissionsAsString(String filename) throws IOException {
        try {
            AccessControlList acl = getPermissions(filename);
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("Owner:\"%s\", Grants:[", acl.getOwner().getDisplayName()));
            boolean isFirst = true;
            for (Grant grant : acl.getGrantsAsList()) {
                if (! isFirst) {
                    builder.append(", ");
                }
                String displayName = grant.getGrantee().getIdentifier();
                if (grant.getGrantee() instanceof CanonicalGrantee) {
                    displayName = ((CanonicalGrantee) grant.getGrantee()).getDisplayName();
                }
                builder.append(String.format("{Grantee:\"%s\", Permissions:\"%s\"}", displayName, grant.getPermission()));
                isFirst = false;
            }
            builder.append("]");
            return builder.toString();
        } catch (FileStoreFileNotFoundException ex) {
            return "";
        }
    }

    /**
     * Reads the ACL, adds a FullControl grant for the email grantee and writes the whole ACL back;
     * a change made by someone else between the two calls would be overwritten.
     */
    public void grantFull(String filename, String awsEmail) throws FileStoreFileNotFoundException, FileStoreNotAllowedException, IOException {
        String realFilename = addPrefix(filename);
        try {
            AccessControlList acl = this.client.getObjectAcl(this.bucketName, realFilename);
            acl.grantPermission(new EmailAddressGrantee(awsEmail), Permission.FullControl);
            this.client.setObjectAcl(this.bucketName, realFilename, acl);
        } catch (AmazonClientException ex) {
            throw rethrowChangeRequest(ex, "grandFull", getReference(filename), awsEmail);
        }
    }

    @Override
    public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

        S3FileStore s3SourceStore = sourceStore.castTo(S3FileStore.class);
        if (s3SourceStore != null) {

            // S3 limits a single copyObject to objects of at most 5 GB, which is why larger
            // objects take the multipart route.
            if (size.isLessThan(SizeInBytes.GB(5)) && useMetaCopy) {
                try {
                    this.client.copyObject(
                            s3SourceStore.getBucketName(),
                            s3SourceStore.addPrefix(sourceName),
                            this.bucketName,
                            addPrefix(destName));
                } catch (AmazonClientException ex) {
                    throw rethrowIOException(ex, "copyFrom.MetaCopy", sourceStore.getReference(sourceName), getReference(destName));
                }
            } else {
                MultiPartUploader uploader = new MultiPartUploader(this.executor, this.client, this.localTempStore.toFile());
                try {
                    uploader.copy(
                            s3SourceStore.getBucketName(),
                            s3SourceStore.addPrefix(sourceName),
                            this.bucketName,
                            addPrefix(destName),
                            size);
                } catch (AmazonClientException ex) {
                    throw rethrowIOException(ex, "copyFrom.MultiPart", sourceStore.getReference(sourceName), getReference(destName));
                }
            }

        } else {
            // Data from other stores goes through createNew, so it follows the same single-put or
            // multipart choice by length.
            FileData source = sourceStore.getData(sourceName);
            createNew(destName, source);
        }
        // Failing this check throws IOException, so callers such as moveFrom never go on as if the
        // copy had succeeded.
        if (!exists(destName, size)) {
            throw new IOException(String.format("%s -> %s failed, destination is missing",sourceStore.getReference(sourceName),getReference(destName)));
        }
    }

    @Override
    public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        // The source is removed only after copyFrom returns, which it does only when the
        // destination was confirmed.
        copyFrom(sourceStore, sourceName, destName, size);
        sourceStore.remove(sourceName);
    }

    @Override
    public OutputStream createNew(String filename, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

        FileRef localTemp = FileStoreUtil.createNewUnique(this.localTempStore, "s3-temp.tmp");
        OutputStream outputStream = localTemp.openOutputStream();
        OutputStreamWrapper wrapper = new OutputStreamWrapper(outputStream).setCloseHandler(new OutputStreamWrapper.CloseHandler() {
            @Override
            public void closeOutputStream(OutputStream stream) throws IOException {
                try {
                    // Close can only throw IOException, so already-exists and not-allowed are
                    // wrapped; the finally removes the temp file whether or not the upload
                    // succeeded.
                    S3FileStore.this.createNew(filename,localTemp.replaceContentType(contentType).getData());
                } catch (FileStoreFileAlreadyExistException | FileStoreNotAllowedException ex) {
                    throw new IOException(ex);
                } finally {
                    localTemp.removeQuiet(getClass().getSimpleName());
                }
            }
        });
        return wrapper;
    }

    @Override
    public SizeInBytes createNew(String filename, InputStreamMessage message) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

        // When the message wraps a FileRef, the copy goes through that ref's copyTo into this
        // store instead of streaming bytes here.
        FileRef sourceRef = Wrapper.Util.unwrap(message,FileRef.class);
        if (sourceRef != null) {
            try {
                return sourceRef.copyTo(this,filename).getInfo().getSize();
            } catch (FileStoreFileNotFoundException ex) {
                throw new IOException(ex);
            }
        }

        try {
            // Lengths from 0 up to just under 5 MB take the put path below; a negative length or 5
            // MB and more go to the multipart uploader.
            long len = message.getLength();
            // Only lengths from 0 bytes up to just under 5 MB take a single put. Negative and
            // larger lengths go through the multipart uploader.
            if (0 <= len && len < MAX_SIZE_BEFORE_CHUNK) {
                IOException lastEx = null;
                // Each attempt stages the message into a new temp file, checks the byte count and
                // puts the file with an explicit content length. Only IOException is retried; an
                // AmazonClientException leaves the loop at once and is reported by the outer
                // catch.
                for (Attempt attempt = new Attempt() ; ; ) {
                    FileRef localTemp = FileStoreUtil.createNewUnique(this.localTempStore, "s3-temp.tmp");
                    try {
                        long copiedLen = IoUtil.copy(message, localTemp.createNew());
                        // For example a declared length of 1,000 bytes with only 900 copied fails
                        // this attempt, and it is retried only when the message can be read again.
                        if (copiedLen != len) {
                            throw new IOException(String.format("Local copy failed, (expect:%,d <> received:%,d) file \"%s\"", len, copiedLen, filename));
                        }
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType(message.getContentType());
                        metadata.setContentLength(copiedLen);
                        PutObjectRequest request = new PutObjectRequest(this.bucketName, addPrefix(filename), localTemp.toFileObj());
                        request.setMetadata(metadata);
                        this.client.putObject(request);
                        return new SizeInBytes(len);
                    } catch (IOException ex) {
                        lastEx = ex;
                    } finally {
                        // Each attempt's temp file is removed on success and failure alike, so
                        // retries never reuse a partly written file.
                        localTemp.removeQuiet(getClass().getSimpleName());
                    }

                    // A message that cannot be read twice makes its first failure final.
                    if (!message.isRepeatable()) {
                        throw lastEx;
                    }

                    if (!attempt.nextAttempt()) {
                        throw lastEx;
                    }
                }
            } else {
                // For a negative length, computeSpec gets a size below 1 and picks 5 MB parts; the
                // returned size is the number of bytes actually read from the stream.
                MultiPartUploader uploader = new MultiPartUploader(this.executor, this.client, this.localTempStore.toFile());
                long size = uploader.upload(message.openInputStream(), this.bucketName, addPrefix(filename), message.getContentType(), new SizeInBytes(message.getLength()));
                return new SizeInBytes(size);
            }
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "createNew", getReference(filename));
        }
    }

    @Override
    public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
        //if createNew reports an existing file, remove it and create it again
        try {
            return createNew(filename,message);
        } catch (FileStoreFileAlreadyExistException e1) {
            log.error("FileAlready exists in s3, this should not happend "+getReference(filename));
            remove(filename);
            try {
                return createNew(filename, message);
            } catch (FileStoreFileAlreadyExistException e2) {
                throw new IOException(e2);
            }
        }
    }

    @Override
    public FileInfo getInfo(String filename) throws IOException {
        String objectKey = addPrefix(filename);
        try {
            ObjectMetadata metadata = this.client.getObjectMetadata(this.bucketName, objectKey);
            return S3File.info(metadata);
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                return new FileData.NotExists(getReference(filename));
            }
            throw rethrowIOException(ex, "getInfo", getReference(filename));
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "getInfo", getReference(filename));
        }
    }

    @Override
    public FileData getDataPartial(String filename, SizeInBytes max) throws IOException {
        String objectKey = addPrefix(filename);
        try {
            GetObjectRequest request = new GetObjectRequest(this.bucketName, objectKey);
            // The byte range is inclusive at both ends, so max of 1,024 asks for bytes 0 to 1,023.
            request.setRange(0,max.toLong()-1);
            return S3File.data(this.reference, this.client,request);
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                return new FileData.NotExists(getReference(filename));
            }
            throw rethrowIOException(ex, "getData", getReference(filename));
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "getData", getReference(filename));
        }
    }

    @Override
    public FileData getData(String filename) throws IOException {
        String objectKey = addPrefix(filename);
        try {
            return S3File.data(this.reference, this.client,new GetObjectRequest(this.bucketName, objectKey));
        } catch (AmazonServiceException ex) {
            if (ex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                return new FileData.NotExists(getReference(filename));
            }
            throw rethrowIOException(ex, "getData", getReference(filename));
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "getData", getReference(filename));
        }
    }

    @Override
    public Page<FileNode> listPaged() throws IOException {
        // Paging over this store's prefix with "/" as delimiter is left to S3NodePager.
        return new S3NodePager(this, this.client, this.bucketName, getPrefix(), "/");
    }

    @Override
    public ListWithOffset<FileNode> listOffset(@Nullable String offset) throws IOException {
        // The offset resumes a listing; the first page is loaded eagerly so its list and the
        // offset for the following page can be returned together.
        S3NodePager pager = new S3NodePager(this, this.client, this.bucketName, getPrefix(), "/").withOffset(offset);
        //load the first page
        pager.moveNext();
        return new ListWithOffset<>(pager.getList(), pager.getNextOffset());
    }

    /**
     * Lists raw S3 keys and common prefixes below the given path.
     * @param path sub path to list
     * @param pathSeparator path separattor usually "/"
     * @return a pager, which pages every 1000 results from s3
     * @throws IOException when io errors happen
     */
    public S3ListingPager listS3(String path, String pathSeparator) throws IOException {
        // Results are raw S3 keys and common prefixes that still include the store prefix, unlike
        // list(String), which strips it.
        String prefix = addPrefix(path);
        return new S3ListingPager(client,bucketName,prefix,pathSeparator);
    }

    /**
     * Pages over raw S3 listing results: common prefixes first, then object keys.
     */
    static public class S3ListingPager implements Page<String> {
        /**
         * Pages through a listing: each moveNext makes one request resuming at the marker of the
         * previous one.
         */
        final AmazonS3 client;
        final String bucketName;
        final String prefix;
        final String pathSeparator;
        /**
         * Empty until the first moveNext, then replaced by each new page.
         */
        private List<String> list = Collections.emptyList();
        /**
         * Marker for the next request; null for the first one.
         */
        private String nextMarker = null;
        /**
         * Last listing received; null before the first request and used to stop once a listing is
         * no longer truncated.
         */
        private ObjectListing chunk = null;
        /**
         * S3 returns at most 1,000 entries per listing request.
         */
        static final int max = 1000; //you can not ask for more than 1000 elements :(
        public S3ListingPager(AmazonS3 client, String bucketName, String prefix, String pathSeparator) {
            this.client = client;
            this.bucketName = bucketName;
            this.prefix = prefix;
            this.pathSeparator = pathSeparator;
        }

        @Override
        public boolean moveNext() throws Exception {
            // A listing that was not truncated was the final page, so no further request is made.
            if (chunk != null && !chunk.isTruncated()) {
                return false;
            }
            list = new ArrayList<>(max);
            ListObjectsRequest request = new ListObjectsRequest(this.bucketName, this.prefix, nextMarker, this.pathSeparator, max);
            chunk = client.listObjects(request);
            // Common prefixes are added before object keys on each page.
            for (String prefixes : chunk.getCommonPrefixes()) {
                list.add(prefixes);
            }
            for (S3ObjectSummary obj : chunk.getObjectSummaries()) {
                list.add(obj.getKey());
            }
            nextMarker = chunk.getNextMarker(); //null after last page

            // Returns whether this page added any entries.
            return !list.isEmpty();
        }

        @Override
        public int getHitCount() {
            // Reports the page limit given to S3 (1,000) rather than a count of matches, and 0
            // before the first page.
            return chunk == null ? 0 : chunk.getMaxKeys();
        }

        @Override
        @NotNull
        public List<String> getList() {
            return list;
        }

        @Override
        public String toString() {
            return String.format("Page(S3:%s/%s*,%s)",this.bucketName, this.prefix,this.pathSeparator);
        }
    }

    /**
     * Lists the names one level below the given prefix or path, using "/" as delimiter.
     * @param prefixOrPath prefix or path, expanded with the store prefix
     * @return object names and common prefixes, with the store prefix removed
     */
    @Override
    public Collection<String> list(String prefixOrPath) throws IOException {
        // The argument is joined to the store prefix, listed one level deep with "/" as delimiter
        // and paged until the listing is no longer truncated; names come back with the store
        // prefix removed.
        prefixOrPath = addPrefix(prefixOrPath); //bind it to the URL

        try {
            Collection<String> names = new LinkedList<>();
            String nextMarker = null;
            ObjectListing chunk;
            do {
                ListObjectsRequest request = new ListObjectsRequest(bucketName, prefixOrPath, nextMarker, "/", S3ListingPager.max);
                chunk = this.client.listObjects(request);
                for (String path : chunk.getCommonPrefixes()) {
                    names.add(removePrefix(path));
                }
                for (S3ObjectSummary obj : chunk.getObjectSummaries()) {
                    names.add(removePrefix(obj.getKey()));
                }
                // S3 returns a next marker here because a delimiter is supplied with the request.
                nextMarker = chunk.getNextMarker();
            } while (chunk.isTruncated());
            return names;
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "list", this.bucketName, prefixOrPath);
        }
    }

    @Override
    public List<FileNode> list() throws IOException {

        try {
            // A non-empty prefix is forced to end in "/" so only children of this directory match:
            // prefix "docs" alone would also match "docs-old/x", while "docs/" does not.
            String prefix = this.reference.getPrefix();
            if (! prefix.isEmpty()) {
                prefix = StringUtil.ensureEndsWith(prefix, "/");
            }
            ArrayList<FileNode> nodes = new ArrayList<>();
            String nextMarker = null;
            ObjectListing chunk;
            do {
                ListObjectsRequest request = new ListObjectsRequest(bucketName,prefix,nextMarker,"/", S3ListingPager.max);
                chunk = this.client.listObjects(request);
                // Capacity grows once per page to hold the entries already collected plus this
                // page's entries.
                int size = nodes.size() + chunk.getObjectSummaries().size() + chunk.getCommonPrefixes().size();
                nodes.ensureCapacity(size);
                for (String folder : chunk.getCommonPrefixes()) {
                    // Each common prefix is a full key path and becomes a sub-store through
                    // newStore.
                    nodes.add(newStore(folder));
                }
                for (S3ObjectSummary item : chunk.getObjectSummaries()) {
                    // Each object key is split at a "/" into a directory part and a name part; the
                    // file node is then built as newStore(head).getFile(tail).
                    String head = SString.wrap(item.getKey()).head("/",-1,false).toStringIfEmptyNull();
                    String tail = SString.wrap(item.getKey()).tail("/",-1,true).toStringIfEmptyNull();
                    // Keys whose name part is empty produce no node.
                    if (tail == null) { //skip if filename is null
                        continue;
                    }
                    nodes.add(newStore(head).getFile(tail));
                }
                nextMarker = chunk.getNextMarker();
            } while (chunk.isTruncated());

            return nodes;
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "list", this.bucketName, this.reference.getPrefix());
        }
    }

    @Override
    public boolean isLocalFileSystem() {
        // Objects have no local File; toFileObj returns null to match.
        return false;
    }

    @Override
    public boolean isTransferable() {
        return true;
    }

    @Override
    public File toFileObj(String filename) {
        return null;
    }

    @Override
    public boolean isUrlAvailable() {
        return true;
    }

    @Override
    public boolean isUrlAvailableForDownload() {
        return true;
    }

    @Override
    public String generateUrlTemporary(String filename,TimeDelta expireDelta, String displayName) throws IOException {
        Date expireOn = expireDelta.addToNow();
        String objectKey = addPrefix(filename);

        try {
            URL url = this.client.generatePresignedUrl(this.bucketName,objectKey,expireOn);
            return url.toExternalForm();
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "generateUrlTemporary", getReference(filename), expireDelta.toString(), displayName);
        }
    }

    @Override
    public String generateUrlTemporaryForDownload(String filename, TimeDelta expireDelta, String downloadName) throws IOException {
        String objectKey = addPrefix(filename);
        try {
            // The name is sanitized before it goes into the Content-Disposition header.
            downloadName = new SString(downloadName).toFilename().toString(); //sanitize the download name
            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(this.bucketName, objectKey);
            ResponseHeaderOverrides overrides = new ResponseHeaderOverrides();
            // These response header overrides are signed into the URL, so S3 answers with this
            // content type and disposition instead of the stored ones.
            overrides.setContentType("application/download");
            overrides.setContentDisposition("inline; filename="+downloadName);
            request.setResponseHeaders(overrides);
            request.setExpiration(expireDelta.addToNow());
            URL url = this.client.generatePresignedUrl(request);
            return url.toExternalForm();
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "generateUrlTemporaryForDownload", getReference(filename), expireDelta.toString(), downloadName);
        }
    }

    @Override
    public String enableUrlPermanent(String filename, boolean secure) throws IOException {
        String objectKey = addPrefix(filename);
        try {
            AccessControlList acl = this.client.getObjectAcl(this.bucketName,objectKey);
            acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
            this.client.setObjectAcl(this.bucketName,objectKey,acl);
            return String.format("http%s://s3.amazonaws.com/%s/%s", secure ? "s" : "", bucketName, objectKey);
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "enableUrlPermanent", getReference(filename));
        }
    }

    @Override
    public void disableUrlPermanent(String filename) throws IOException {
        String objectKey = addPrefix(filename);
        try {
            AccessControlList acl =this.client.getObjectAcl(this.bucketName,objectKey);
            // Removes every grant to all users, not only the Read grant added by
            // enableUrlPermanent.
            acl.revokeAllPermissions(GroupGrantee.AllUsers);
            this.client.setObjectAcl(this.bucketName,objectKey,acl);
        } catch (AmazonClientException ex) {
            throw rethrowIOException(ex, "disableUrlPermanent", getReference(filename));
        }
    }

    @Override
    public String getReference() {
        return this.reference.toString();
    }

    /**
     * Builds the reference with alias "*"; replaceGlobalAccountWithAliasOrNull swaps a real alias
     * back in.
     */
    public String getReferenceGlobalAccount(String filename) {
        return StringUtil.combine(this.reference.newAlias("*"), "/", filename);
    }

    /**
     * Returns null for an empty ref, a ref not starting with "s3:" or "S3:", an empty alias, or a
     * ref whose alias is not "*"; otherwise returns the ref with the alias replaced.
     */
    public static String replaceGlobalAccountWithAliasOrNull(String ref, String alias) {
        if (StringUtil.isEmpty(ref)) {
            return null;
        }
        if (! ref.startsWith("s3:") && ! ref.startsWith("S3:")) { //also match S3: or s3:
            return null;
        }
        if (StringUtil.isEmpty(alias)) {
            return null;
        }

        S3Reference reference = S3Reference.deserialize(ref);
        if (! reference.getAlias().equals("*")) {
            return null;
        }
        return reference.newAlias(alias).toString();
    }

    @Override
    public String getReferenceTransferable() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw
     * rethrowIOException(...); the message holds the operation, its arguments and the SDK message,
     * and ex stays the cause.
     */
    private static IOException rethrowIOException(AmazonClientException ex, String... parts) {
        String message = String.format("%s:%s",StringUtil.toStringMethodAndArgs(parts),ex.getMessage());
        return new IOException(message,ex);
    }

    /**
     * Throws FileStoreFileNotFoundException when the error means a missing file (status 404, a
     * 404 HttpCodeException cause or error code NoSuchKey), otherwise returns an IOException.
     * @param ex
     * @param parts
     * @return
     */
    private static IOException rethrowInfoRequest(AmazonClientException ex, String... parts) throws FileStoreFileNotFoundException {

        // Unlike rethrowIOException, the IOException returned here holds only the message, without
        // ex as its cause.
        String message = String.format("%s:%s",StringUtil.toStringMethodAndArgs(parts),ex.getMessage());
        if (ex instanceof AmazonServiceException) {
            AmazonServiceException sex = (AmazonServiceException) ex;
            if (sex.getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                throw new FileStoreFileNotFoundException(message);
            }
            String errorId = sex.getErrorCode();
            if (StringUtil.isEmpty(errorId)) {
                // With no S3 error code, a wrapped HttpCodeException carrying 404 is the remaining
                // sign of a missing object.
                if (ex.getCause() instanceof HttpCodeException && ((HttpCodeException)ex.getCause()).getStatusCode() == HttpStatusCode.CLIENT_NOT_FOUND) {
                    throw new FileStoreFileNotFoundException(message);
                }
            } else if ("NoSuchKey".equals(errorId)) {
                throw new FileStoreFileNotFoundException(message);
            }
        }
        return new IOException(message);
    }

    /**
     * AccessDenied throws FileStoreNotAllowedException and RestoreAlreadyInProgress returns
     * S3RestoreAlreadyInProgressException; every other error goes through rethrowInfoRequest, so
     * 404 and NoSuchKey still become FileStoreFileNotFoundException.
     */
    private static IOException rethrowChangeRequest(AmazonClientException ex, String... parts) throws FileStoreNotAllowedException, FileStoreFileNotFoundException {

        String message = String.format("%s:%s",StringUtil.toStringMethodAndArgs(parts),ex.getMessage());
        if (ex instanceof AmazonServiceException) {
            AmazonServiceException sex = (AmazonServiceException) ex;
            String errorId = sex.getErrorCode();
            if ("AccessDenied".equals(errorId)) {
                throw new FileStoreNotAllowedException(message);
            }
            if ("RestoreAlreadyInProgress".equals(errorId)) {
                return new S3RestoreAlreadyInProgressException(message);
            }
        }
        return rethrowInfoRequest(ex, parts);
    }

    /**
     * Multipart upload and copy of data, uploading through temporary chunk files on local disk.
     */
    static class MultiPartUploader {

        /**
         * Target part count for computeSpec; parts are only made larger than MIN_PART_SIZE once a
         * size needs more than this many 5 MB parts.
         */
        public static final int MAX_NUMBER_OF_PARTS = 1000;
        public static final int MIN_PART_SIZE = SizeInBytes.MB(5).toInt(); // AWS minimum partition size

        /**
         * Part size in bytes and part count; upload only uses the size, and copy also uses the
         * count to size its result list.
         */
        static class PartSpec {
            final long partSize;
            final int numberOfParts;
            public PartSpec(long partSize,int numberOfParts){
                this.partSize=partSize;
                this.numberOfParts=numberOfParts;
            }
        }

        /**
         * @param size number of bytes to transfer
         * @return the partsize and numberofParts for a fixed amount of MAX_NUMBER_OF_PARTS and MIN_PART_SIZE
         */
        public static PartSpec computeSpec(SizeInBytes size) {
            // Unknown or zero sizes get 5 MB parts; upload then keeps reading until end of stream
            // whatever the count.
            if (size.toLong() < 1) {
                return new PartSpec(MIN_PART_SIZE,MAX_NUMBER_OF_PARTS);
            }

            float sizeInBytesFloat = Long.valueOf(size.toLong()).floatValue();
            // The size is divided in float and rounded up by one byte when the truncated product
            // falls short. For 10 GB (10,737,418,240) this gives 10,737,418, then 10,737,419,
            // above the minimum, so 1,000 parts. For 10 MB (10,485,760) it gives 10,486, below the
            // minimum, so 5,242,880-byte parts and ceil(2.0) = 2 parts.
            long partSize = (long) (sizeInBytesFloat / MAX_NUMBER_OF_PARTS);
            if ((partSize * MAX_NUMBER_OF_PARTS) < size.toLong()) {
                // we lost precision, so make the parts one byte longer
                // so it all will fit
                partSize += 1;
            }
            if (partSize < MIN_PART_SIZE) {
                // don't go below the min part size
                partSize = MIN_PART_SIZE;
                // but that means we need fewer parts than the max
                int numberOfParts = (int) Math.ceil(sizeInBytesFloat / MIN_PART_SIZE);
                return new PartSpec(MIN_PART_SIZE,numberOfParts);
            } else {
                return new PartSpec(partSize,MAX_NUMBER_OF_PARTS);
            }
        }

        /**
         * Single read buffer for upload on the calling thread; each call site in this file creates
         * a new uploader, so the buffer, barrier and error queue serve one transfer.
         */
        private final byte[] buffer = new byte[1024];
        private final Executor executor;
        private final AmazonS3 service;
        private final File tempFolder;

        /**
         * One latch per dispatched part, so upload can wait for every part task to finish.
         */
        private final CountDownBarrier barrier = new CountDownBarrier();
        /**
         * Part failures recorded by tasks that may run on other threads, hence a concurrent queue.
         */
        private final Queue<Exception> errors = new ConcurrentLinkedQueue<>();

        MultiPartUploader(Executor executor, AmazonS3 service, File tempFolder) {
            this.executor = executor;
            this.service = service;
            this.tempFolder = tempFolder;
        }

        /**
         * Copies byte ranges server-side, one part at a time on the calling thread, without using
         * the executor. Each part is tried up to three times without delay; any failure that
         * escapes aborts the multipart upload before it is rethrown, so no half-finished upload is
         * left open.
         */
        public void copy(String sourceBucketName, String sourceObjectKey, String targetBucketName, String targetObjectKey, SizeInBytes size) throws AmazonClientException {
            InitiateMultipartUploadRequest initiateRequest = new InitiateMultipartUploadRequest(targetBucketName, targetObjectKey);
            InitiateMultipartUploadResult initResult = this.service.initiateMultipartUpload(initiateRequest);

            try {

                PartSpec spec = computeSpec(size);
                List<CopyPartResult> copyResponses = new ArrayList<>(spec.numberOfParts);
                long bytePosition = 0;
                // Runs while bytes remain; bytePosition moves by one part size only after a part
                // succeeds.
                for (int partNo = 1; bytePosition < size.toLong(); partNo++) {
                    AmazonClientException lastEx = null;
                    for (int i = 1; i <= 3 ; i++) { //retry each part up to 3 times
                        try {
                            // The last byte is inclusive and clamped to size minus one: for
                            // 10,485,760 bytes in 5,242,880-byte parts, part 1 covers 0 to
                            // 5,242,879 and part 2 covers 5,242,880 to 10,485,759.
                            long lastBytesPosition = bytePosition + spec.partSize - 1 >= size.toLong() ? size.toLong() - 1 : bytePosition + spec.partSize - 1;
                            CopyPartRequest copyRequest = new CopyPartRequest()
                                    .withDestinationBucketName(targetBucketName)
                                    .withDestinationKey(targetObjectKey)
                                    .withSourceBucketName(sourceBucketName)
                                    .withSourceKey(sourceObjectKey)
                                    .withUploadId(initResult.getUploadId())
                                    .withFirstByte(bytePosition)
                                    .withLastByte(lastBytesPosition)
                                    .withPartNumber(partNo);

                            // Parts are copied in sequence, so results stay in ascending
                            // part-number order, which S3 requires when completing.
                            copyResponses.add(this.service.copyPart(copyRequest));
                            bytePosition += spec.partSize;
                            lastEx = null;
                            break;
                        } catch (AmazonClientException ex) {
                            lastEx = ex;
                        }
                    }
                    if (lastEx != null){
                        throw lastEx;
                    }
                }

                CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(
                        targetBucketName,
                        targetObjectKey,
                        initResult.getUploadId(),
                        toETags(copyResponses)
                );
                this.service.completeMultipartUpload(completeRequest);

            } catch (AmazonClientException ex) {
                AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(targetBucketName,targetObjectKey,initResult.getUploadId());
                this.service.abortMultipartUpload(request);
                throw ex;
            }
        }

        /**
         * Keeps the order of the results and pairs each part number with its ETag for the
         * completion request.
         */
        static List<PartETag> toETags(List<CopyPartResult> responses) {
            List<PartETag> etags = new ArrayList<>(responses.size());
            for (CopyPartResult response : responses) {
                etags.add(new PartETag(response.getPartNumber(), response.getETag()));
            }
            return etags;
        }

        public long upload(InputStream inputStream, String bucketName, String filename, String contentType, SizeInBytes size) throws IOException, AmazonClientException {
            // Temp chunk names combine the last path segment, cut to 40 characters, with a UUID,
            // so concurrent uploads into the same temp folder do not collide.
            String chunkName = SString.wrap(filename).tail("/", -1, true).limitRightTrim(40).append("-").append(StringUtil.uuid()).toString();
            PartSpec spec = computeSpec(size);
            long totalSize = 0;
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(contentType);
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, filename);
            initRequest.setObjectMetadata(metadata);
            InitiateMultipartUploadResult initResponse = this.service.initiateMultipartUpload(initRequest);
            // Synchronized because part tasks may add ETags from several threads.
            List<PartETag> eTags = Collections.synchronizedList(new ArrayList<PartETag>());
            boolean closed = false;
            File tempFile = null;
            try {
                int fileNo = 1;
                int readLen = 0;
                int fileSize = 0;
                // Each pass fills one chunk file; the loop ends once read reports end of stream.
                while (readLen > -1) {

                    tempFile = new File(this.tempFolder,String.format("%s-%s.chunk",chunkName, fileNo) );
                    FileOutputStream tempOutputStream = new FileOutputStream(tempFile, false);

                    int bufferRemaining = this.buffer.length;
                    try {

                        // Reads are capped at bufferRemaining so a chunk never grows beyond the
                        // part size.
                        while ( (readLen = inputStream.read(buffer,0,bufferRemaining)) > -1) {

                            tempOutputStream.write(buffer, 0, readLen);
                            totalSize += readLen;
                            fileSize += readLen;

                            // For a 5,242,880-byte part with 5,242,000 bytes written, the next
                            // read asks for min(880, 1,024) = 880 bytes.
                            bufferRemaining = Math.min( (int) spec.partSize - fileSize, buffer.length);

                            // A full chunk leaves the inner loop with readLen still at or above 0,
                            // so the outer loop opens a new file. If the stream ends exactly on a
                            // boundary, that new file stays empty and is not sent.
                            if ((spec.partSize - fileSize) == 0) { //wrap up smaller chunks to meet the spec
                                break;
                            }
                        }

                        // Only non-empty chunks are closed and dispatched; the part task owns and
                        // deletes the file from then on.
                        if (fileSize > 0) {
                            tempOutputStream.close();
                            _sendBuffer(bucketName, filename, initResponse.getUploadId(), tempFile, fileNo, eTags);
                            fileNo += 1;
                            fileSize = 0;
                        }
                    } finally {
                        // Closes the chunk stream even when reading or dispatching throws.
                        IoUtil.close(tempOutputStream);
                    }
                }
                // Every dispatched part must finish before errors are checked or the upload is
                // completed.
                this.barrier.await();

                if (! this.errors.isEmpty()) {
                    // The first recorded failure is rethrown, keeping its type when it is an
                    // IOException or AmazonClientException.
                    Exception lastEx = this.errors.peek(); //take the first exception
                    if (lastEx instanceof IOException) {
                        throw (IOException) lastEx;
                    }
                    else if (lastEx instanceof AmazonClientException) {
                        throw (AmazonClientException) lastEx;
                    }
                    throw new IOException(lastEx);
                }
                this.service.completeMultipartUpload(new CompleteMultipartUploadRequest(bucketName, filename, initResponse.getUploadId(), eTags));
                // Marks success so the finally block skips the abort.
                closed = true;
            } finally {
                if (tempFile != null) {
                    // Deletes the last chunk file opened here, which is either empty or was
                    // already handed to a part task.
                    tempFile.delete();
                }
                // The input stream is always closed here, so the caller's stream belongs to upload
                // once passed in.
                IoUtil.close(inputStream);
                if (! closed) {
                    try {
                        // Any failure aborts the multipart upload so S3 drops the stored parts;
                        // errors from the abort itself are ignored so the original exception
                        // propagates.
                        this.service.abortMultipartUpload( new AbortMultipartUploadRequest(bucketName,filename,initResponse.getUploadId()));
                    } catch (Exception ex) {
                    }
                }
            }
            // Bytes actually read from the stream, which can differ from the declared size.
            return totalSize;
        }

        /**
         * The latch is added before the task is submitted, so await cannot pass before the task is
         * counted. Each part gets up to four attempts with an exponential backoff sleep after
         * every failed one, including the fourth.
         */
        private void _sendBuffer(final String bucketName, final String objectKey, final String uploadId, final File file, final int partIndex, final List<PartETag> parts) throws IOException, AmazonClientException {

            this.barrier.addLatch();
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    BackoffStrategy backoffStrategy = new ExponentialBackoffStrategy();
                    try {
                        Exception lastEx = null;
                        for (int i = 1; i <= 4; i++) {
                            try {
                                UploadPartRequest uploadRequest = new UploadPartRequest()
                                        .withBucketName(bucketName)
                                        .withKey(objectKey)
                                        .withPartSize(file.length())
                                        .withUploadId(uploadId)
                                        .withPartNumber(partIndex)
                                        .withFile(file);

                                final PartETag part = service.uploadPart(uploadRequest).getPartETag();
                                parts.add(part);
                                lastEx = null;
                                break;
                            } catch (Exception ex) {
                                lastEx = ex;
                            }
                            backoffStrategy.sleepForDelay(i);
                        }
                        if (lastEx != null) {
                            // Failures are queued rather than thrown because the task may run on
                            // another thread; upload rethrows them after the barrier.
                            errors.add(lastEx);
                        }
                    } finally {
                        // The chunk file is deleted and the latch released on every outcome, so
                        // upload's await always returns.
                        file.delete();
                        barrier.releaseLatch();
                    }
                }
            });
        }
    }

}
