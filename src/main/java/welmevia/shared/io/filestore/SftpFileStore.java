/*
 * Gives a file store over SFTP, using the JSch library, rooted at a base path on one remote host.
 * Each remote operation resolves its name against the base path, opens its own SSH session and
 * SFTP channel through openChannel, does its work and disconnects that session in a finally block,
 * so no connection is shared between calls. Streams handed out by createNew(filename, contentType)
 * and SftpFileInfo.openInputStream differ: their channel stays open until the caller closes the
 * stream. References are built from a copy of the remote host with the base path set. FACTORY and
 * toFileStore turn the sftp: form back into a store.
 */
package welmevia.shared.io.filestore;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamWrapper;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.OutputStreamWrapper;
import welmevia.shared.io.RemoteHost;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.util.Closable;
import welmevia.shared.util.Separator;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * SFTP implementation of the file store.
 *
 * <p>Uses filename-based IO.
 */
public class SftpFileStore extends FileStore implements Serializable, Closable
	{
	@SuppressWarnings("UnusedDeclaration")
	protected static final Logger log = Logger.getLogger(SftpFileStore.class);

	/**
	 * Scheme written before the colon in every reference this store produces and in the input that
	 * toFileStore accepts.
	 */
	public static final String PREFIX = "sftp";

	/**
	 * Rebuilds a store from its transferable reference by stripping the lowercase sftp: prefix and
	 * deserializing the rest as a remote host, whose path becomes the base path.
	 */
	public static final FileStoreFactory FACTORY = new FileStoreFactory()
	{
	public FileStore getFileStore(ResourceLocator locator, String serializedFileStore)
		{
		String serializedRemoteHostInfo = StringUtil.chopFront(serializedFileStore, "sftp:");
		return new SftpFileStore(RemoteHost.deserialize(serializedRemoteHostInfo));
		}
	};

	/**
	 * Channel type asked of the JSch session in openChannel.
	 */
	private static final String PROTOCAL_NAME = "sftp";

	/**
	 * Private copy of the caller's host, so later changes to the caller's object don't move this
	 * store; it is never mutated here, because every reference is built from a further copy.
	 */
	private final RemoteHost remoteHost;
	/**
	 * Folder that relative names are resolved under; a blank or whitespace-only path is stored as
	 * null.
	 */
	private final String     basePath;

	public SftpFileStore(RemoteHost remoteHost)
		{ this(remoteHost, remoteHost.getPath()); }

	public SftpFileStore(RemoteHost remoteHost, String basePath)
		{
		this.remoteHost = remoteHost.copy();
		this.basePath = StringUtil.isEmptyTrim(basePath) ? null : basePath;
		}

	/**
	 * Creates a new SFTP FileStore we keep alive during its useful life.
	 *
	 * <p>This method makes sense for specific uses such as
	 * downloads where we are copying many items.  It doesn't
	 * make sense for single IO operations.
	 *
	 * <p>Should be closed after use.
	 *
	 * @return the keep alive SFTP FileStore
	 */
	public KeepAliveSftpFileStore createKeepAlive()
		{ return new KeepAliveSftpFileStore(remoteHost, basePath); }

	////////////////////////////////////////////////////////////////////////
	// Helpers
	///////////////////////////////////////////////////////////////////////
	protected ChannelSftp getChannel() throws IOException
		{
		// Wraps JSch connection failures as IOException so callers only deal with the IOException
		// family; the message includes the host.
		try {
			return openChannel(remoteHost);
			}
		catch (JSchException ex) {
			throw new IOExceptionWrapper(String.format("sftp.connect(%s)", remoteHost), ex);
			}
		}

	/**
	 * Opens and returns a SFTP channel.
	 *
	 * <p>This channel must be closed if we don't want a memory leak.
	 *
	 * @param remoteHost remote host to open
	 * @return the SFTP channel
	 * @throws JSchException if error connecting
	 */
	public static ChannelSftp openChannel(RemoteHost remoteHost) throws JSchException
		{
		JSch sch = new JSch();
		// Works on a copy so that filling in the default port 22 doesn't change the caller's host
		// object.
		remoteHost = remoteHost.copy();
		if (!remoteHost.hasPort())
			remoteHost.setPort(22);

		Session session = sch.getSession(
			remoteHost.getUsername(),
			remoteHost.getHost(),
			remoteHost.getPort()
		);
		session.setConfig("StrictHostKeyChecking", "no");
		session.setPassword(remoteHost.getPassword());
		// The connect call waits at most 10 seconds; a host that doesn't answer in that time fails
		// with JSchException.
		session.connect(TimeDelta.seconds(10).getMillsInt());
		// If opening or connecting the channel fails, the session is disconnected before
		// rethrowing, because the caller never receives a channel through which it could close it.
		try {
			ChannelSftp channel = (ChannelSftp)session.openChannel(PROTOCAL_NAME);
			channel.connect();
			return channel;
			}
		catch (JSchException | RuntimeException ex) {
			session.disconnect();
			throw ex;
			}
		}

	/**
	 * Disconnects the whole session behind the channel, because openChannel makes one session per
	 * channel. Null is accepted so finally blocks can call this even when getChannel failed.
	 * Errors are logged, not thrown.
	 */
	protected void closeChannel(ChannelSftp channel)
		{
		if (channel == null)
			return;
		try {
			channel.getSession().disconnect();
			}
		catch (JSchException ex) {
			log.error("closing channel", ex);
			}
		}

	protected String normalizeFilename(String filename)
		{
		// Names starting with a slash are absolute on the server and skip the base path; all other
		// names are joined to the base path with a slash.
		if (filename.startsWith("/"))
			return filename;
		else
			return StringUtil.combine(basePath, "/", filename);
		}


	////////////////////////////////////////////////////////////////////////
	// Properties
	///////////////////////////////////////////////////////////////////////
	public FileStore newStore(String path)
		{ return new SftpFileStore(remoteHost, path); }

	public String getPath()
		{ return basePath; }

	/**
	 * An SFTP store wraps no other store.
	 */
	public FileStore getInnerFileStore()
		{ return null; }

	public SizeInBytes getFree() throws IOException
		{
		// todo: implement space left
		return null;
		}

	public boolean exists(String filename) throws IOException
		{
		filename = normalizeFilename(filename);
		ChannelSftp channel = null;
		try {
			channel = getChannel();
			// stat throws for a missing path, so the ordinary no-such-file outcome arrives in the
			// catch below, not as a null.
			SftpATTRS attribs = channel.stat(filename);
			return attribs != null;
			}
		catch (SftpException ex) {
			// An exception whose message is Success counts as the file being present. Any other
			// failure, a missing file included, is logged at debug level and reported as absent
			// rather than thrown.
			if ("Success".equalsIgnoreCase(ex.getMessage()))
				return true;
			else {
				log.debug(String.format("sftp.exists(%s)", filename), ex);
				return false;
				}
			}
		finally {
			closeChannel(channel);
			}
		}


	////////////////////////////////////////////////////////////////////////
	// FileStore Navigation
	///////////////////////////////////////////////////////////////////////
	@NotNull
	public FileStore getStore(String subname)
		{ return new SftpFileStore(remoteHost, normalizeFilename(subname)); }

	/**
	 * Asks the server whether the resolved name is a directory, to choose between a child store
	 * and a file node. The unresolved subname is passed on because getStore resolves it itself.
	 */
	public FileNode getNode(String subname) throws IOException
		{
		String fullname = normalizeFilename(subname);
		ChannelSftp channel = null;

		try {
			channel = getChannel();
			SftpATTRS attribs = channel.stat(fullname);
			if (attribs == null)
				return getFile(subname);		// todo: determine how to treat missing folder
			if (attribs.isDir())
				return getStore(subname);
			return getFile(subname);
			}
		catch (SftpException e) {
			// stat fails for a name that does not exist yet, which is a file still to be made
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				return getFile(subname);
			throw new IOExceptionWrapper(String.format("sftp.getNode(%s)", subname), e);
			}
		finally {
			closeChannel(channel);
			}
		}

	/**
	 * Removes this store's own base folder with rmdir; any SftpException from the server becomes
	 * an IOException naming the base path.
	 */
	public void remove() throws IOException
		{
		ChannelSftp channel = null;
		try {
			channel = getChannel();
			channel.rmdir(basePath);		// todo: should FileStore.remove() throw an error for non-empty folder
			}
		catch (SftpException e) {
			throw new IOExceptionWrapper(String.format("sftp.remove(%s)", basePath), e);
			}
		finally {
			closeChannel(channel);
			}
		}


	////////////////////////////////////////////////////////////////////////
	// FileStore Management
	///////////////////////////////////////////////////////////////////////
	public void rename(
		String oldname, String newname
	) throws
		IOException,
		FileStoreFileNotFoundException,
		FileStoreFileAlreadyExistException,
		FileStoreNotAllowedException
		{
		// Both names are resolved against the base path, so giving a path in the new name can move
		// the file into another folder on the same server.
		oldname = normalizeFilename(oldname);
		newname = normalizeFilename(newname);
		ChannelSftp channel = null;
		try {
			channel = getChannel();
			channel.rename(oldname, newname);
			}
		catch (SftpException e) {
			throw new IOExceptionWrapper(String.format("sftp.rename(%s,%s)", oldname, newname), e);
			}
		finally {
			closeChannel(channel);
			}
		}

	/**
	 * Deletes a single file with rm; the store's folder itself goes through remove() without
	 * arguments.
	 */
	public void remove(String filename) throws IOException, FileStoreNotAllowedException
		{
		filename = normalizeFilename(filename);
		ChannelSftp channel = null;
		try {
			channel = getChannel();
			channel.rm(filename);
			}
		catch (SftpException e) {
			throw new IOExceptionWrapper(String.format("sftp.remove(%s)", filename), e);
			}
		finally {
			closeChannel(channel);
			}
		}

	public void copyFrom(
		FileStore sourceStore, String sourceName,
		String destName, SizeInBytes size
	) throws
		IOException, FileStoreFileNotFoundException,
		FileStoreFileAlreadyExistException,
		FileStoreNotAllowedException
		{
		destName = normalizeFilename(destName);
		ChannelSftp channel = null;
		try {
			channel = getChannel();
			//noinspection ConstantConditions
			FileData data = sourceStore.getData(sourceName);
			try (InputStream input = data.openInputStream()) {
				channel.put(input, destName);
				}
			}
		catch (SftpException e) {
			throw new IOExceptionWrapper(String.format("sftp.copyFrom(%s,%s)", sourceStore.getReference(sourceName), destName), e);
			}
		finally {
			closeChannel(channel);
			}
		}

	public void moveFrom(
		FileStore sourceStore, String sourceName,
		String destName, SizeInBytes size
	) throws
		IOException, FileStoreFileNotFoundException,
		FileStoreFileAlreadyExistException,
		FileStoreNotAllowedException
		{
		destName = normalizeFilename(destName);
		ChannelSftp channel = null;
		try {
			channel = getChannel();

			FileData sourceFileData = sourceStore.getData(sourceName);
			try (InputStream input = sourceFileData.openInputStream()) {
				channel.put(input, destName);
				}

			// The source is removed only after put returns, so a failed upload leaves the source
			// in place; if this removal fails, the file exists in both stores.
			sourceStore.remove(sourceName);
			}
		catch (SftpException e) {
			throw new IOExceptionWrapper(String.format("sftp.moveFrom(%s,%s)", sourceStore.getReference(sourceName), destName), e);
			}
		finally {
			closeChannel(channel);
			}
		}

	public OutputStream createNew(String filename, String contentType)
		throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
		{
		filename = normalizeFilename(filename);
		// Kept only for the catch block. On success the returned stream owns the channel and it
		// must not be closed here, which is why there is no finally.
		ChannelSftp channelInError = null;
		try {
			final ChannelSftp channel = getChannel();
			channelInError = channel;

			// Creates missing parent folders first, since an SFTP put into a directory that
			// doesn't exist fails.
			makeDirsForFilename(channel, filename);
			OutputStream stream = channel.put(filename);

			// Closing the returned stream disconnects the session; a caller that never closes it
			// leaves the connection open.
			OutputStream wrapped = new OutputStreamWrapper(stream)
				.setCloseHandler( new OutputStreamWrapper.CloseHandler() {
					public void closeOutputStream(OutputStream stream) throws IOException
						{ closeChannel(channel); }
					});

			return wrapped;
			}
		catch (SftpException e) {
			closeChannel(channelInError);
			throw new IOExceptionWrapper(String.format("sftp.createNew(%s)", filename), e);
			}
		}

	public SizeInBytes createNew(String filename, InputStreamMessage message)
		throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
		{
		filename = normalizeFilename(filename);
		ChannelSftp channel = null;
		try {
			channel = getChannel();

			makeDirsForFilename(channel, filename);
			try (InputStream input = message.openInputStream()) {
				channel.put(input, filename);
				}
			// The returned size is the message's declared length, not a count of bytes sent to the
			// server.
			return new SizeInBytes(message.getLength());
			}
		catch (SftpException e) {
			throw new IOExceptionWrapper(String.format("sftp.createNew(%s)", filename), e);
			}
		finally {
			closeChannel(channel);
			}
		}

	/**
	 * Always throws UnsupportedOperationException.
	 */
	public SizeInBytes save(String filename, InputStreamMessage message)
		throws IOException, FileStoreNotAllowedException
		{ throw new UnsupportedOperationException(); }

	/**
	 * Creates each ancestor folder of the path in turn, from the root down, by growing a
	 * slash-joined prefix of its parts. The loop stops before the last part, so the file name
	 * itself is never made into a folder.
	 */
	private static void makeDirsForFilename(ChannelSftp channel, String filename)
		{
		StringBuilder builder = new StringBuilder();
		Separator separator = new Separator("/");
		List<String> parts = StringUtil.split(filename, "/");
		for (int i = 0; i + 1 < parts.size(); i++) {
			builder.append(separator.getNext());
			builder.append(parts.get(i));
			String dir = builder.toString();
			// mkdir fails for folders that already exist, so each failure is ignored and the loop
			// goes on to the next level.
			try {
				channel.mkdir(dir);
				}
			catch (SftpException ignored) {
				}
			}
		}


	////////////////////////////////////////////////////////////////////////
	// FileStore Information
	///////////////////////////////////////////////////////////////////////
	public FileInfo getInfo(String filename) throws IOException
		{
		// Info and data come from the same stat call, so this simply returns getData.
		return getData(filename);
		}

	public FileData getData(String filename) throws IOException
		{
		filename = normalizeFilename(filename);

		ChannelSftp channel = null;
		try {
			channel = getChannel();
			SftpATTRS attribs = channel.stat(filename);
			return new SftpFileInfo(filename, attribs);
			}
		catch (SftpException ex) {
			// Any stat failure, a missing file or something else, gives an info with null
			// attributes, so exists() is false and the length is 0 instead of an exception being
			// thrown.
			return new SftpFileInfo(filename, null);
			}
		finally {
			closeChannel(channel);
			}
		}

	@SuppressWarnings("unchecked")
	public List<FileNode> list() throws IOException
		{
		// A dot joined to the base path lists the store's own folder.
		String request = normalizeFilename(".");
		ChannelSftp channel = null;
		try {
			channel = getChannel();
			Vector<ChannelSftp.LsEntry> results = channel.ls(request);
			List<FileNode> nodes = new ArrayList<>(results.size());

			for (ChannelSftp.LsEntry entry : results) {
				String filename = entry.getFilename();
				// skip the '.' and '..' entries
				if (".".equals(filename) || "..".equals(filename))
					continue;
				// Each entry's attributes arrive with the listing, so no extra stat per entry is
				// needed; entry names are relative, and getStore resolves them against the base
				// path.
				SftpATTRS att = entry.getAttrs();
				if (att.isDir())
					nodes.add(getStore(filename));
				else
					nodes.add(getFile(filename));
				}
			return nodes;
			}
		catch (SftpException ex) {
			throw new IOExceptionWrapper(String.format("sftp.list(%s)", request), ex);
			}
		finally {
			closeChannel(channel);
			}
		}


	////////////////////////////////////////////////////////////////////////
	// Tools
	///////////////////////////////////////////////////////////////////////
	public boolean isLocalFileSystem()
		{ return false; }

	public boolean isTransferable()
		{ return true; }

	public File toFileObj(String filename)
		{ return null; }  // todo: download path into a local file location and return the file object


	////////////////////////////////////////////////////////////////////////
	// Meta
	///////////////////////////////////////////////////////////////////////
	public String getReference()
		{ return PREFIX + ":" + remoteHost.copy().setPath(basePath).toString(); }

	/**
	 * Uses the host's serialized form, which RemoteHost.deserialize reads back in FACTORY and
	 * toFileStore, rather than the display form used by getReference.
	 */
	public String getReferenceTransferable()
		{ return PREFIX + ":" + remoteHost.copy().setPath(basePath).serialize(); }

	/**
	 * Nothing is held between calls, because each operation disconnects its own session.
	 */
	public void close()
		{}


	////////////////////////////////////////////////////////////////////////
	// Static Helpers
	///////////////////////////////////////////////////////////////////////
	public static SftpFileStore toFileStore(String input)
		{
		// The prefix match here ignores case, while FACTORY strips only a lowercase sftp: prefix.
		input = StringUtil.chopFrontIgnorecase(input, PREFIX + ":");
		RemoteHost remoteHost = RemoteHost.deserialize(input);
		return new SftpFileStore(remoteHost);
		}

	public static FileRef toFileRef(String input)
		{
		// Splits the input at its last slash: the part after it is the file name and the part
		// before it names the store. Input from which no file name can be taken is rejected.
		String filename = StringUtil.tail(input, "/", -1, false);
		if (filename == null)
			throw new IllegalArgumentException("Not a FileRef \"" + input + "\"");
		input = StringUtil.head(input, "/", -1, true);
		SftpFileStore fileStore = toFileStore(input);
		return new FileRef(fileStore, filename);
		}

	/**
	 * Holds one stat result for an already resolved path, or null attributes when the stat failed.
	 * Being an inner class, it reuses the outer store's host and channel helpers, so its streams
	 * connect with the same credentials.
	 */
	public final class SftpFileInfo implements FileData
		{
		private final String     filename;
		private final SftpATTRS  attribs;

		public SftpFileInfo(String filename, SftpATTRS attribs)
			{
			this.filename = filename;
			this.attribs = attribs;
			}

		public boolean exists()
			{ return attribs != null; }

		public SizeInBytes getSize()
			{ return new SizeInBytes(getLength()); }

		/**
		 * A file whose stat failed reports a length of 0.
		 */
		public long getLength()
			{
			if (attribs == null)
				return 0L;
			return attribs.getSize();
			}

		/**
		 * The content type is derived from the file name through MimeType, not asked of the
		 * server.
		 */
		public String getContentType()
			{ return MimeType.fromString(filename).type; }

		public String getFilename()
			{ return filename; }

		/**
		 * Reading can be repeated because each openInputStream call opens a fresh channel.
		 */
		public boolean isRepeatable()
			{ return true; }

		public InputStream openInputStream() throws IOException
			{
			ChannelSftp channelInError = null;
			try {
				final ChannelSftp channel = getChannel();
				channelInError = channel;

				// The channel stays open for the life of the returned stream. Closing the stream
				// runs the listener that disconnects the session, while a failing get closes the
				// channel at once.
				InputStream stream = channel.get(filename);

				InputStream wrapped = new InputStreamWrapper(stream)
					.withClosePostListener( new Closable() {
						public void close()
							{ closeChannel(channel); }
						});

				return wrapped;
				}
			catch (SftpException ex) {
				closeChannel(channelInError);
				throw new IOExceptionWrapper(String.format("sftp.get(%s)", filename), ex);
				}
			}

		// filename already holds the store's base path
		public String getReference()
			{ return PREFIX + ":" + remoteHost.copy().setPath(filename).toString(); }

		public String toString()
			{ return getReference(); }
		}
	}
