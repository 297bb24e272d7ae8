/*
 * Wraps another file store so that it can be named by a reference holding %{name} variables, which
 * the factory expands through a lookup before the inner store is resolved. File operations pass
 * straight to the inner store; only references and navigation differ. The wrapper keeps the
 * unexpanded reference for getReference, and getStore, getNode and list rewrap child stores so
 * they carry that reference extended with the child's name.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.predicate.SingleLookup;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringParser;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * File Store Wrapper that fills in variables before resolving.
 *
 * <p>The files are identified using the file store URI's preceded
 * with code "var:".  We replace each variable used in the file name
 * written as %{varname}.  Variables that cannot be looked up are
 * left in place.
 *
 * <pre>
 * 		var:s3://bucket=blah/stuff=%{password}
 * </pre>
 */
public class VarFileStore extends FileStore
	{
	private static final Logger log = Logger.getLogger(VarFileStore.class);

	/**
	 * Scheme that marks a variable reference; deserialize checks it on the input and strips it
	 * before parsing.
	 */
	public static final String PREFIX = "var";
	
	/**
	 * Reference as written, with variables unexpanded; getReference returns it and getStore
	 * extends it.
	 */
	private final String    reference;
	/**
	 * Store resolved from the expanded reference; file operations are passed to it.
	 */
	private final FileStore store;

	public interface VarLookup
		{
		String lookupVar(String name);
		}

	public static class VarFileStoreFactory extends FileStoreFactory
		{
		/**
		 * Source of variable values; a null result and a thrown exception both leave the variable
		 * in place.
		 */
		private final SingleLookup<String,String> varLookup;

		public VarFileStoreFactory(SingleLookup<String, String> varLookup)
			{ this.varLookup = varLookup; }

			/**
			 * Expands variables, resolves the expanded text through the locator and wraps the
			 * result under the unexpanded reference, so filled-in values, such as the password in
			 * the class example, don't appear in getReference.
			 */
			public FileStore getFileStore(ResourceLocator locator, String serializedFileStore)
				throws TransformException, IOException
			{
			String[] results = deserialize(serializedFileStore);
			FileStore store = locator.getFileStore(results[1]);
			return new VarFileStore(results[0], store);
			}

		private String[]
		deserialize(String input)
			throws IOException
		{
		// Returns two strings: index 0 is the reference with the var: prefix, left unexpanded;
		// index 1 is the text after the prefix, with each %{name} that has a value replaced by it.
		String serialized = StringUtil.ensureStartsWith(PREFIX+":", input);
		StringBuilder unserialized = new StringBuilder();

		StringParser parser = new StringParser(StringUtil.chopFront(input,PREFIX+":")).escapeChar('\\');
		// Each pass copies text up to the next % and then handles one % sequence; a % not followed
		// by { is copied as is. Example: with dir mapped to in, sftp:host/%{dir}/a.txt becomes
		// sftp:host/in/a.txt, while a %{x} with no value stays %{x}.
		do {
			String before = parser.takeTo('%');
			unserialized.append(before);

			if (parser.isNext('%')) {
				// Consumes the % itself so the check below sees the character after it.
				char c = parser.nextChar();
				if (parser.isNext('{')) {
					String varName = parser.takeInDelimited('{', '}');
					if ((varName != null) && (varName.length() > 0)) {
						String varValue;
						try {
							varValue = varLookup.lookup(varName);
							}
						catch (Exception ex) {
							varValue = null;
							log.warn("Unable to lookup var:"+varName, ex);
							}

						// Variables with no value are written back in their original form.
						if(varValue == null)
							varValue = "%{"+varName+"}";

						unserialized.append(varValue);
						}
					}
				else
					unserialized.append(c);
				}
			} while(!parser.isEnd());

		return new String[] { serialized, unserialized.toString() };
		}
	}

	public VarFileStore(String reference, FileStore store)
		{
		this.reference = reference;
		this.store = store;

		// Logs a warning together with the current stack trace when the inner store's reference
		// ends in .jpg, so the log shows which caller built it.
		if (store.getReference().endsWith(".jpg")) {
			String trace = ReflectUtil.toStringStackTrace(Thread.currentThread().getStackTrace());
			log.warn("Invalid FileRef, " + store + " TRACE:\n" + trace);
			}
		}

	/**
	 * The result comes from the inner store with no variable wrapper around it.
	 */
	public FileStore newStore(String path)
		{ return store.newStore(path); }

	public String getPath()
		{ return store.getPath(); }


	////////////////////////////////////////////////////////////////////////
	// Properties
	///////////////////////////////////////////////////////////////////////
	public FileStore getInnerFileStore()
		{ return store; }

	/**
	 * This and the pass-through methods below delegate unchanged; names are resolved only by the
	 * inner store.
	 */
	public SizeInBytes getFree() throws IOException
		{ return store.getFree(); }

	public boolean exists(String filename) throws IOException
		{ return store.exists(filename); }


	////////////////////////////////////////////////////////////////////////
	// Navigation
	///////////////////////////////////////////////////////////////////////
	@NotNull
	public FileStore getStore(String subname)
		{
		// The child wraps the inner child store under this reference plus /subname, so it also
		// keeps variable values out of getReference.
		FileStore subInnerStore = store.getStore(subname);
		return new VarFileStore(StringUtil.combine(reference,"/",subname), subInnerStore);
		}

	public FileNode getNode(String subname) throws IOException
		{
		// The inner store decides whether the name is a folder, and the answer is rewrapped so
		// folder children stay variable stores. A null inner node is treated as a file.
		FileNode innerNode = store.getNode(subname);
		if (innerNode != null && innerNode.isFileStore())
			return getStore(subname);
		return getFile(subname);
		}

	public void remove() throws IOException, FileStoreNotAllowedException
		{ store.remove(); }


	////////////////////////////////////////////////////////////////////////
	// Management
	///////////////////////////////////////////////////////////////////////
	public void rename(
		String oldname, String newname
	) throws
		IOException,
		FileStoreFileNotFoundException,
		FileStoreFileAlreadyExistException,
		FileStoreNotAllowedException
		{ store.rename(oldname, newname); }

	public void remove(String filename) throws IOException, FileStoreNotAllowedException
		{ store.remove(filename); }

	// todo: need to see if we can make default copy be used as put
	public void copyFrom(
		FileStore sourceStore, String sourceName,
		String destName, SizeInBytes size
	) throws
		IOException, FileStoreFileNotFoundException,
		FileStoreFileAlreadyExistException,
		FileStoreNotAllowedException
		{ store.copyFrom(sourceStore, sourceName, destName, size); }

	// todo: need to see if we can make default move be used as put
	public void moveFrom(
		FileStore sourceStore, String sourceName,
		String destName, SizeInBytes size
	) throws
		IOException, FileStoreFileNotFoundException,
		FileStoreFileAlreadyExistException,
		FileStoreNotAllowedException
		{ store.moveFrom(sourceStore, sourceName, destName, size); }

	public OutputStream createNew(String filename, String contentType)
		throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
		{ return store.createNew(filename, contentType); }

	public SizeInBytes createNew(String filename, InputStreamMessage message)
		throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
		{ return store.createNew(filename, message); }

	public SizeInBytes save(String filename, InputStreamMessage message)
		throws IOException, FileStoreNotAllowedException
		{ return store.save(filename, message); }


	////////////////////////////////////////////////////////////////////////
	// FileStore Information
	///////////////////////////////////////////////////////////////////////
	public FileInfo getInfo(String filename) throws IOException
		{ return store.getInfo(filename); }

	public FileData getData(String filename) throws IOException
		{ return store.getData(filename); }

	@SuppressWarnings("SuspiciousMethodCalls")
	public List<FileNode> list() throws IOException
		{
		// Rebuilds each inner node by name through getStore or getFile, so child stores are
		// wrapped the same way as those from getStore.
		Collection<FileNode> innerNodes = store.list();
		List<FileNode> nodes = new ArrayList<FileNode>(innerNodes.size());
		for (FileNode innerNode : innerNodes) {
			if (innerNode.isFileStore())
				nodes.add(getStore(innerNode.getName()));
			else
				nodes.add(getFile(innerNode.getName()));
			}
		return nodes;
		}


	////////////////////////////////////////////////////////////////////////
	// Tools
	///////////////////////////////////////////////////////////////////////
	public boolean isLocalFileSystem()
		{ return store.isLocalFileSystem(); }

	public boolean isTransferable()
		{ return store.isTransferable(); }

	public File toFileObj(String filename)
		{ return store.toFileObj(filename); }

	public boolean isUrlAvailable()
		{ return store.isUrlAvailable(); }

	public boolean isUrlAvailableForDownload()
		{ return store.isUrlAvailableForDownload(); }

	public String generateUrlTemporary(String filename, TimeDelta expireDelta, String displayName)
		throws IOException
		{ return store.generateUrlTemporary(filename, expireDelta, displayName); }

	public String generateUrlTemporaryForDownload(String filename, TimeDelta expireDelta, String downloadName)
		throws IOException
		{ return store.generateUrlTemporaryForDownload(filename, expireDelta, downloadName); }

	public String enableUrlPermanent(String filename, boolean secure) throws IOException
		{ return store.enableUrlPermanent(filename, secure); }

	public void disableUrlPermanent(String filename) throws IOException
		{ store.disableUrlPermanent(filename); }



	////////////////////////////////////////////////////////////////////////
	// Meta
	///////////////////////////////////////////////////////////////////////
	public String getReference()
		{ return reference; }

	/**
	 * Unlike getReference, this passes on the inner store's reference, which is built from the
	 * expanded values.
	 */
	public String getReferenceTransferable()
		{ return store.getReferenceTransferable(); }

	public String getReferenceNaked()
		{ return store.getReferenceNaked(); }
	}
