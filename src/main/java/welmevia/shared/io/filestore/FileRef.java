package welmevia.shared.io.filestore;

import welmevia.shared.collection.LayeredMap;
import welmevia.shared.io.Deletable;
import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessageWrapper;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.InputStreamSource;
import welmevia.shared.io.InputStreamWrapper;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.io.OutputStreamWrapper;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.transform.Value;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FutureDate;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A lazy reference to a file. Only direct actions
 * like getData() will access the storage.
 */
public final class FileRef extends FileNode implements Serializable, Deletable {
    private final static Logger log = Logger.getLogger(FileRef.class);

	/**
	 * Shared, non-final instance on NullFileStore; reassigning it changes it for every user.
	 */
	public static FileRef NULL = new FileRef(NullFileStore.FILE_STORE,"null");
    private final FileStore store;
    private final String filename;
    private final String contentTypeOverride;

    // other is null ok
    public static boolean remove(FileRef other){
        // The reference is only used as the log name if removal fails.
        return remove(other, other == null ? null : other.getReference());
    }

    public static boolean remove( FileRef other, String reference){
        // A null ref counts as already removed, so this returns true.
        if( other == null ){
            return true;
        }
        return other.removeQuiet(reference);
    }

    // other is null ok
    public static boolean exists( FileRef other) throws IOException {
        // A null ref is treated as a missing file.
        if( other == null ){
            return false;
        }
        return other.exists();
    }

    public static List<FileRef> toFileRefs(FileStore store, Collection<String> names){
        // All refs share the given store and keep the iteration order of names.
        List<FileRef> filerefs = new ArrayList<>(names.size());
        for( String name : names ){
            filerefs.add(new FileRef(store,name));
        }
        return filerefs;
    }

    /**
	 * points to local file
	 * @param filePath correct file path to a file, absolute path with
	 *        correct filesystem seperators is required.
	 */
	public FileRef(String filePath) {
		this(new File(filePath));
	}

    /**
     * points to local file
     * @param file correct file path to a file
     */
    public FileRef(File file) {
        // The parent directory becomes the store and the last path element the name; a file with
        // no parent passes a null directory.
        this(new DirFileStore(file.getParentFile()), file.getName());
    }

    public FileRef(FileStore store, String filename){
        this(store, filename, null);
    }

    /**
     * points to any file at any store
     * @param store points to where the file resides
     * @param filename local path, used with base filestore url
     *  or fileref
     */
    public FileRef(FileStore store, String filename, String contentTypeOverride){
        this.store = store;
        this.filename = filename;
        this.contentTypeOverride = contentTypeOverride;
    }

    /**
     * can be used in iterator or other storage modes where getInfo(name)
     * does not return proper file size or contentType
     * @return this for chaining
     */
    public FileRef enableInfoCaching(){
        // Affects only getInfo and exists: the first info loaded is reused for the life of this
        // instance, so later changes in the store are not seen.
        this.isInfoCached = true;
        return this;
    }

    private boolean isInfoCached = false;
	private FileInfo cachedInfo = null;


	/**
	 * Derived refs keep the content type override but start with info caching off, since the flag
	 * is not copied.
	 */
	public FileRef replaceFileStore(FileStore fileStore){
	    return new FileRef(fileStore, filename, this.contentTypeOverride);
    }

    public FileRef replaceName(String name){
        return new FileRef(store, name, this.contentTypeOverride);
    }

    public FileRef newIncrementName(){
        return new FileRef(store, StringUtil.incrementFilename(filename), this.contentTypeOverride);
    }


    public FileRef newPostfix(String postfix){
        // Plain append: "a.txt" with ".bak" gives "a.txt.bak".
        return new FileRef(store, filename + postfix, this.contentTypeOverride);
    }

    public FileRef subpath(String subname){
        return new FileRef(store, StringUtil.combine(filename, "/", subname), this.contentTypeOverride);
    }

    public FileRef replaceContentType(String override){
        return new FileRef(store, filename, override);
    }

	/**
	 * copies this file into a new temporary directory
	 * @return the local copy
	 */
	public File createLocalTemp(String name, String ext) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {
		// Each call makes a new temp directory prefixed "test"; neither the directory nor the copy
		// is removed here.
		Path tempPath = Files.createTempDirectory("test");
		// Name "report" and ext "pdf" give "<tempdir>/report-<uuid>.pdf", so repeated calls never
		// collide.
		File tempFileLocation = new File(tempPath.toString() + "/" + name + "-" + StringUtil.uuid() + "." + ext);
		copyTo(new FileRef(tempFileLocation));
		return tempFileLocation;
	}

    public Closable toDeleteOnClose() {
        final FileRef file = this;
        // Closing removes the file if present and only logs failures, under the name
        // "toDeleteOnClose".
        return new Closable() {
            @Override
            public void close() {
                file.removeQuiet("toDeleteOnClose");
            }
        };
    }

    @Override
    public boolean isFileStore() {
        return false;
    }

    @Override
    public boolean isFileRef() {
        return true;
    }

    @Value
	public String getReference(){
		return store.getReference(filename);
	}

	public boolean exists() throws IOException {
		// With caching on, existence comes from the cached info, so a file created or removed
		// after the first lookup is not noticed.
		if (isInfoCached) {
			return getInfo().exists();
		}
		return store.exists(filename);
	}

	public FileStore getFileStore() {
		return store;
	}

	@Override
	public String getPath(){ return StringUtil.combine(store.getPath(), "/", getName()); }

	@Override
	public String getName() {
		return filename;
	}

    /**
     * full name
     * @return store path combined with the name
     */
    public String getFullName() {
        return StringUtil.combine(store.getPath(), "/", getName());
    }


    /** limits the name to the last on "/" token */
    public String getNameLastToken(){
        return StringUtil.tail(filename, "/", -1, true);
    }

    /** limits the name to the last on "/" token and
     * removes the extension.
     * */
    public String getNameLastTokenNoExt(){
        return MimeType.toNameAndExtension(getNameLastToken()).getFirst();
    }

    public String getExtension(){
        return MimeType.toNameAndExtension(getNameLastToken()).getSecond();
    }

	public String getReferenceTransferable() {
		return store.getReferenceTransferable(filename);
	}

	public String getReferenceNaked(){
		return store.getReferenceNaked(filename);
	}

    public boolean isRepeatable(){ return true; }

	public boolean isLocalFileSystem() {
		return store.isLocalFileSystem();
	}

	public boolean isTransferable() {
		return store.isTransferable();
	}

	public File toFileObj() {
		return store.toFileObj(filename);
	}

	public boolean isUploadUrlAvailable(){
	    // Upload URLs exist only when the store casts to S3FileStore.
	    final S3FileStore s3store = this.store.castTo(S3FileStore.class);
	    return (s3store != null);
	}

    @NotNull
    public String generateUploadUrl(FutureDate expires, String contentType){
        final S3FileStore s3store = this.store.castTo(S3FileStore.class);
        if( s3store == null ){
            // Thrown when isUploadUrlAvailable() is false; check that first.
            throw new IllegalStateException();
        }
        return s3store.generatePresignedPut(this.filename, contentType, expires);
    }


    public boolean isUrlAvailable(){
        return this.store.isUrlAvailable();
    }
	public boolean isUrlAvailableForDownload(){
        return this.store.isUrlAvailableForDownload();
    }

	public String generateUrlTemporary(String displayName, TimeDelta expire) throws IOException {
		return this.store.generateUrlTemporary(this.filename, expire, displayName);
	}
	public String generateUrlTemporaryForDownload(String downloadName, TimeDelta expire) throws IOException {
		return this.store.generateUrlTemporaryForDownload(this.filename, expire, downloadName);
	}


	/**
	 * Swallows every store error; use removeIfExists when failures matter.
	 */
	@Override
	public void delete(){
	    try{
	        removeIfExists();
        } catch (IOException | FileStoreNotAllowedException e) {
            // ignore
        }
    }

	public boolean removeIfExists() throws IOException, FileStoreNotAllowedException {
	    // Checking first means a missing file returns false instead of reaching remove().
	    if( !exists() ){
	        return false;
        }
		this.remove();
		return true;
	}

	/**
	 * Returns false both for a missing file and for any failure; failures are logged with
	 * loggingName, never thrown.
	 */
	public boolean removeQuiet(String loggingName){
	    try{
	        return removeIfExists();
        } catch (FileStoreNotAllowedException ex) {
            log.warn(String.format("remove(%s) error, not allowed", loggingName), ex);
        } catch (IOException ex) {
            log.warn(String.format("remove(%s) error, IOException", loggingName), ex);
        }
        return false;
    }

	/**
	 * Any IO Errors with the store will cause an exception
	 * to be thrown.
	 * @return getInfo().getContentType()
	 * @throws IOException
	 */
	public String getContentType() throws IOException {
		// The override wins without touching the store.
		if( contentTypeOverride != null ){
			return contentTypeOverride;
		}
		FileInfo info = getInfo();
		return info.getContentType();
	}

	public FileInfo getInfo() throws IOException {
		FileInfo info;
		if (isInfoCached) {
			if (cachedInfo == null) {
				cachedInfo = store.getInfo(filename);
			}
			info = cachedInfo;
		} else {
			info = store.getInfo(filename);
		}

		// The override replaces only the content type; size and existence still come from the
		// store, and the cached info itself stays unwrapped.
		if( contentTypeOverride != null ){
			info = new FileInfoWrapper(info){
				@Override
				public String getContentType() {
					return contentTypeOverride;
				}
			};
		}
		return info;
	}

	public FileData getData() throws IOException {
		// Same override rule as getInfo, applied to the data from the store.
		FileData data = store.getData(filename);
		if( contentTypeOverride != null ){
			data = new FileDataWrapper(data){
				@Override
				public String getContentType() {
					return contentTypeOverride;
				}
			};
		}
		return data;
	}

	public FileData getDataPartial(SizeInBytes max) throws IOException {
		FileData data = store.getDataPartial(filename, max);
		if( contentTypeOverride != null ){
			data = new FileDataWrapper(data){
				@Override
				public String getContentType() {
					return contentTypeOverride;
				}
			};
		}
		return data;
	}

	/**
	 * caller must wrap this with BufferedInputStream,
	 * also closable
	 * @return InputStreamWrapper... with connection closable
	 */
	public InputStream openInputStream() throws IOException {
		// Reads the store directly, so the content type override does not apply to this stream.
		return InputStreamWrapper.newInstanceAndCloseSource(store.getData(filename));
	}

	public Map<String,String> loadProperties(Map<String,String> def) throws IOException {
		Properties props = new Properties();
		FileData data = getData();
		// The stream is closed before the map is built, also when loading fails.
		try (InputStream input = data.openInputStream()) {
			props.load(input);
		}

		Map<String,String> map = new HashMap<>(props.size());
		for( Object key : props.keySet() ){
			Object value = props.get(key);
			// Keys and values are converted to strings through StringUtil.toString.
			map.put(StringUtil.toString(key), StringUtil.toString(value));
		}
		return new LayeredMap<>(map, def);
	}
	public Map<String,String> loadProperties() throws IOException {
		return loadProperties(Collections.<String,String>emptyMap());
	}

	@Override
	public void remove() throws IOException, FileStoreNotAllowedException {
		store.remove( filename );
	}

	public FileRef moveTo(FileStore destStore) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {
		// Keeps the current name in the destination store.
		return this.moveTo(new FileRef(destStore, getName()));
	}

	/**
	 * The source size is read before the move and handed to the destination store; afterwards dest
	 * must exist, otherwise IOException is thrown even though the move ran.
	 */
	public FileRef moveTo(FileRef dest) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {

		// do the move
		dest.getFileStore().moveFrom(this.store, getName(), dest.getName(), getInfo().getSize());

		// safety check
		dest.assertExists();

		// return
		return dest;
	}

    public FileRef moveToQuiet(FileRef dest) throws IOException {
	    try {
            return this.moveTo(dest);
        } catch (FileStoreNotAllowedException e) {
            // Flattens the three store exceptions into IOException for callers that handle only IO
            // failures.
            throw new IOExceptionWrapper(e);
        } catch (FileStoreFileAlreadyExistException e) {
            throw new IOExceptionWrapper(e);
        } catch (FileStoreFileNotFoundException e) {
            throw new IOExceptionWrapper(e);
        }
    }

	/**
	 * renames the file
	 * @param newName the name
	 * @return the new FileRef to the renamed file
     */
	public FileRef rename(String newName) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {

		// Taken before renaming: only a file that existed must exist under the new name
		// afterwards, so renaming a missing file is not an error here.
		final boolean existed = this.exists();

		// rename
		this.store.rename( this.filename, newName );

        // The new ref drops the content type override and info caching.
        FileRef newRef = new FileRef(this.store, newName);

        if( existed )
            newRef.assertExists();

		return newRef;
	}


	/**
	 * copys the file from this file to the destintaion file
	 * @param newname new filename (for the same filestore)
	 * @return the copied file
	 */
	public FileRef copyTo(String newname) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {
		return copyTo(this.store, newname);
	}

	/**
	 * copys the file from this file to the destintaion file
	 * @param store base store to copy to
	 * @return the copied file
     */
	public FileRef copyTo(FileStore store) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {
		return copyTo(store, this.filename);
	}

	/**
	 * copys the file from this file to the destintaion file
	 * @return the copied file
     */
	public FileRef copyTo(FileRef newfile) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {

		return copyTo(newfile.getFileStore(), newfile.getName());
	}


	/**
	 * copys the file from this file to the destintaion file
	 * @param otherStore other store
	 * @param newname name of the copy
	 * @return the copied file
	 */
	public FileRef copyTo(FileStore otherStore, String newname) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException, FileStoreFileNotFoundException {
		// The size comes from getInfo(), so with caching on the cached size is used; the copy
		// carries no content type override.
		otherStore.copyFrom(this.store, this.filename, newname, getInfo().getSize());
		FileRef copy = new FileRef(otherStore, newname);
		// Throws IOException if the destination store does not report the copy as existing.
		copy.assertExists();
		return copy;
	}

    /**
     * copies this file to the destination unless a file of the same size already exists there
     * @param destStore destination store
     * @param destName destination name
     * @return the resulting destination fileref
     * @throws IOException
     * @throws FileStoreNotAllowedException
     * @throws FileStoreFileAlreadyExistException
     */
    public FileRef copyToIfMissing(FileStore destStore, String destName) throws IOException, FileStoreNotAllowedException, FileStoreFileAlreadyExistException, FileStoreFileNotFoundException {

	    // Size is the only comparison: an existing file of equal size is kept without checking
	    // content, one of another size is removed and copied over.
	    FileInfo destInfo = destStore.getInfo(destName);
	    if( destInfo.exists() ){
	        FileInfo sourceInfo = getInfo();
	        if( destInfo.getSize().equals(sourceInfo.getSize())){
	            // it's fine
	            return new FileRef(destStore, destName);
            }else{
	            destStore.remove(destName);
            }
        }
        return this.copyTo(destStore, destName);
    }


	/**
	 * Raw stream access.
	 * Please use with care:
	 * You are responsible for correct file size metadata and reducing to only 1 connection at a time.
	 *
	 * @return a new OutputStream
	 * @throws IOException
	 */
	public OutputStream openOutputStream() throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
		// Goes straight to createNew(null), so no existence check runs here, unlike createNew().
		return createNew(null);
	}

	public OutputStreamMessage createNew() throws IOException, FileStoreFileAlreadyExistException {
		// Only this overload checks existence up front, and the check runs when the message is
		// built, not when its stream is opened.
		if (exists()) {
			throw new FileStoreFileAlreadyExistException(store, filename);
		}
		return new OutputStreamMessage(){
			private String contentType;
			// The length is ignored.
			@Override
			public void setLength(long bytes) {

			}

			@Override
			public void setContentType(String contentType) {
				// Passed to createNew when the stream is opened, so it must be set before
				// openOutputStream.
				this.contentType = contentType;
			}

			@Override
			public OutputStream openOutputStream() throws IOException {
				try {
					return createNew(contentType);
				} catch (FileStoreFileAlreadyExistException e) {
					throw new IOExceptionWrapper(e);
				} catch (FileStoreNotAllowedException e) {
					throw new IOExceptionWrapper(e);
				}
			}

            @Override
            public String toString() {
                return FileRef.this.toString();
            }
        };

	}

	public OutputStream createNew(String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
		OutputStream stream = store.createNew(filename, contentType);
		// After the stream closes, the file must exist or close throws IOException.
		return new OutputStreamWrapper(stream)
				.onAfterClose(new Closeable() {
					@Override
					public void close() throws IOException {
						assertExists();
					}
				});
	}

	/**
	 * creates new this file based on existing message
	 * @param message message that should be saved
	 * @throws IOException
	 * @throws FileStoreFileAlreadyExistException
	 * @throws FileStoreNotAllowedException
     */
	public SizeInBytes createNewFrom(InputStreamMessage message) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        // The message's own content type and filename go to the store unchanged, unlike
        // createNewFrom(InputStreamSource, String).
        final SizeInBytes length = store.createNew(filename, message);
        assertExists();
        return length;
	}

    /**
     * creates new this file if content is a text value
     * @param body content value
     */
    public SizeInBytes createNewTxt(String body) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        return createNewTxt(body, "text/plain");
    }

    /**
     * creates new this file if content is a text value
     *
     * @param body        content value
     * @param contentType content type of the value
     */
    public SizeInBytes createNewTxt(String body, String contentType) throws FileStoreFileAlreadyExistException, IOException, FileStoreNotAllowedException {
        return createNewFrom(InputStreamMessages.fromString(body, contentType));
    }




	public SizeInBytes createNewFrom(InputStreamSource source, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        final SizeInBytes length;
		if( source instanceof InputStreamMessage ){
			// The wrapper replaces content type and filename with the given type and this ref's
			// name.
			InputStreamMessage message = new InputStreamMessageWrapper((InputStreamMessage)source)
					.setContentType(contentType).setFilename(filename);

			length = store.createNew(this.filename, message);
		}else {
			OutputStream output = store.createNew(filename, contentType);
			// Other sources are copied as a stream; the returned size is the byte count copied.
			long bytes = IoUtil.copy(source, output);
			length =  new SizeInBytes(bytes);
		}
        assertExists();
        return length;
	}

	public SizeInBytes createNewFrom(InputStream input, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
		OutputStream output = store.createNew(filename, contentType);
		long bytes = IoUtil.copy(input, output);
		assertExists();
        return new SizeInBytes(bytes);
	}

	public SizeInBytes createNewFrom(InputStream input, MimeType mimeType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
		// Uses the type field as the content type; mimeType must not be null.
		return createNewFrom(input, mimeType.type);
	}

	public SizeInBytes save(InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
		// No existence check is made here, before or after the store call.
		return store.save(filename, message);
	}

    public SizeInBytes saveText(String body, String contentType) throws IOException, FileStoreNotAllowedException {
        return save(InputStreamMessages.fromString(body, contentType));
    }

	private void assertExists() throws IOException {
		if (!exists()) {
			throw new IOException(String.format("FileRef(%s).exists = false, expected file to exists", getReference()));
		}
	}

    /**
     * Like toDeleteOnClose, but every failure is discarded without logging.
     */
    public Closable removeOnClose() {
        return new Closable() {
            @Override
            public void close() {
				try {
					removeIfExists();
				} catch (Exception e) { }
            }
        };
    }
}
