/*
 * Exposes a base URL as a read-only FileStore. Existence and metadata come from HEAD requests,
 * content from GET, and deletion from DELETE. Create, save, copy, move and rename throw
 * FileStoreNotAllowedException. Listing is empty and free space is zero. Every request goes
 * through doRequest, which turns an unknown host or a timeout into IOException and a protocol
 * error into FatalException. Each request is closed in a finally block, so responses are turned
 * into HttpFileInfo or HttpFileData before the request is released.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.http.HttpHost;
import welmevia.shared.http.HttpHostUnknownException;
import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.http.HttpProtocolException;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.http.HttpStatusCode;
import welmevia.shared.http.HttpTimeoutException;
import welmevia.shared.io.ByteArrayStreamMessage;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class HttpFileStore extends FileStore {
	protected static final Logger log = Logger.getLogger(HttpFileStore.class);

	public static final String PREFIX = "http";
	
	protected final HttpHost host;
	
	/**
	 * Builds stores from serialized references, adding "http:" in front when it is missing.
	 */
	public static class HttpFileStoreFactory extends FileStoreFactory {
		private final HttpRequestFactory factory;
		
		public HttpFileStoreFactory(HttpRequestFactory factory) {
			this.factory = factory;
		}

		@Override
		public FileStore getFileStore(ResourceLocator locator, String serializedFileStore) {
			serializedFileStore = StringUtil.ensureStartsWith("http:", serializedFileStore);
			return new HttpFileStore(factory, serializedFileStore);
		}
	}
	
	public HttpFileStore(HttpRequestFactory factory, String baseUrl) {
		this(new HttpHost(factory, baseUrl));
	}
	
	public HttpFileStore(HttpHost host) {
		this.host = host;
	}

	@Override
	public FileStore newStore(String path) {
		// Derives a new store from the host's newPath; getStore uses newSubPath instead.
		return new HttpFileStore(host.newPath(path));
	}
	

	@Override
	public String getPath() {
		return host.getPath();
	}

	@Override
	public FileStore getInnerFileStore() {
		return null;
	}

	@Override
	public SizeInBytes getFree() {
		// Always reports zero free bytes, since nothing can be written here.
		return new SizeInBytes(0L);
	}

	@Override
	public boolean exists(String filename) throws IOException {
		// Costs one HEAD request; the file counts as existing only when the response is OK.
		FileInfo info = getInfo(filename);
		return info.exists();
	}


	@Override
	@NotNull
	public FileStore getStore(String subname) {
		return new HttpFileStore(host.newSubPath(subname));
	}

	/**
	 * @param subname Can be a file or store path
	 */
	@Override
	public FileNode getNode(String subname) throws IOException {
		// If the HEAD probe fails, the name is treated as a sub-store rather than raising an
		// error.
		if (exists(subname))
			return getFile(subname);
		else 
			return getStore(subname);
	}
	
	@Override
	public void rename(String oldname, String newname) throws FileStoreNotAllowedException {
		throw new FileStoreNotAllowedException("Rename not supported, "+oldname+" ... "+newname);
	}

	@Override
	public void copyFrom(FileStore sourceStore, String sourceName, String destName,
						 SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
		throw new FileStoreNotAllowedException(String.format("Cannot create new files, readonly"));
	}

	@Override
	public void moveFrom(FileStore sourceStore, String sourceName, String destName,
						 SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
		throw new FileStoreNotAllowedException(String.format("Cannot create new files, readonly"));
	}

	/**
	 * Removing the store itself does nothing.
	 */
	@Override
	public void remove() {
	}

	@Override
	public void remove(String filename) throws IOException, FileStoreNotAllowedException {
		// The DELETE request is closed in the finally block even when a status code raises an
		// exception.
		HttpMethodRequest request = host.newDelete(filename);
		try {
			HttpResponse response = doRequest(request);
			// A 404 counts as already removed. 5xx responses and other codes of 400 and above raise
			// FileStoreNotAllowedException.
			if (response.getResponseCode() != HttpStatusCode.CLIENT_NOT_FOUND) {
				if (response.getResponseCode() >= 500) {
					throw new FileStoreNotAllowedException("Error on Server, "+ response.getMessageAsString());
				} else if (response.getResponseCode() >= 400) {
					throw new FileStoreNotAllowedException(response.getMessageAsString());
				}
			}
		} finally {
			request.close();
		}
	}

	/**
	 * The host-unknown case is logged at warn level, timeouts are not logged, and protocol errors
	 * are logged as fatal and rethrown unchecked.
	 */
	private HttpResponse doRequest(HttpMethodRequest request) throws IOException {
		try {
			return request.call();
		} catch (HttpHostUnknownException ex) {
			String message = "Host Not Found "+ host;
			log.warn(message);
			throw new IOException(message);
		} catch (HttpTimeoutException ex) {
			String message = "Connection Timed Out to "+ host+", "+ex.getMessage();
			throw new IOException(message);
		} catch (HttpProtocolException ex) {
			log.fatal(ex);
			throw new FatalException(ex);
		}
	}

	@Override
	public OutputStream createNew(String filename, String contentType) throws FileStoreNotAllowedException {
		throw new FileStoreNotAllowedException(String.format("Cannot create new files, readonly"));
	}

	@Override
	public SizeInBytes createNew(String filename, InputStreamMessage message) throws FileStoreNotAllowedException {
		throw new FileStoreNotAllowedException(String.format("Cannot create new files, readonly"));
	}

	@Override
	public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
		throw new FileStoreNotAllowedException(String.format("Cannot create files, readonly"));
	}
	
	@Override
	public boolean isLocalFileSystem() {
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
	public FileInfo getInfo(String filename) throws IOException {
		// Metadata comes from a HEAD request, so no body is transferred.
		HttpMethodRequest request = toHeadRequest(filename);
		try {
			HttpResponse response = doRequest(request);
			String reference = getReference(filename);
			return new HttpFileInfo(response, reference);
		} finally {
			request.close();
		}
	}
	
	@Override
	public FileData getData(String filename) throws IOException {
		HttpMethodRequest request = toGetRequest(filename);
		try {
			HttpResponse response = doRequest(request);
			String reference = getReference(filename);
			// HttpFileData reads the response body in its constructor, before the finally block
			// closes the request.
			return new HttpFileData(response, reference);
		} finally {
			request.close();
		}

	}

	/**
	 * Public so callers can build GET requests for a name without going through getData.
	 */
	public HttpMethodRequest toGetRequest(String fullname) {
		return host.newGet(fullname);
	}

	public HttpMethodRequest toHeadRequest(String fullname) {
		return host.newHead(fullname);
	}

	@Override
	public List<FileNode> list() {
		//Currently HTTP does not support directory listing
		return Collections.emptyList();
	}

	@Override
	public String getReference() {
		return host.getUrl();
	}

	@Override
	public String getReferenceTransferable() {
		return getReference();
	}
	
	/**
	 * Size comes from the Content-Length header, content type from the Content-Type header, and
	 * existence from whether the status is OK.
	 */
	private static class HttpFileInfo implements FileInfo {
		private final SizeInBytes sizeInBytes;
		private final String contentType;
		private final boolean exists;

		public HttpFileInfo(HttpResponse response, String reference) {
			sizeInBytes = SizeInBytes.fromString(response.getHeader("Content-Length"));
			contentType = response.getHeader("Content-Type");
			exists = response.isOk();
		}
		
		@Override
		public SizeInBytes getSize() {
			return sizeInBytes;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public boolean exists() {
			return exists;
		}
		
	}
	
	/**
	 * Keeps the response body in memory as a ByteArrayStreamMessage. A non-OK response gets an
	 * empty message, so length and stream calls still work.
	 */
	private static class HttpFileData implements FileData  {
		private final String reference;
		private final boolean exists;
		private final InputStreamMessage message;
		
		private HttpFileData(HttpResponse response, String reference) throws IOException {
			this.reference = reference;
			exists = response.isOk();
			if (exists) 
				message = new ByteArrayStreamMessage(response.getMessage());
			else 
				message = new ByteArrayStreamMessage(0);
		}

		public boolean exists() {
			return exists;
		}

		public String getContentType() {
			return message.getContentType();
		}

		public String getFilename() {
			// The reference stands in for the file name.
			return reference;
		}

		public long getLength() {
			return message.getLength();
		}

		public SizeInBytes getSize() {
			// Size is the buffered body length.
			return new SizeInBytes(getLength());
		}

		public boolean isRepeatable() {
			return message.isRepeatable();
		}

		public InputStream openInputStream() throws IOException {
			return message.openInputStream();
		}

		public String getReference() {
			return reference;
		}

        @Override
        public String toString() {
            return getReference();
        }
    }
}
