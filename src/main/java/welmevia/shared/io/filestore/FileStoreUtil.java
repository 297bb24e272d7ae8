/*
 * Builds unique file names and FileRefs, copies or moves bytes between FileStores, registers
 * temporary files for cleanup, removes files while ignoring errors, and resolves chains of
 * VarFileStore. The name builders append a fresh uuid to a cleaned base name and cap the result at
 * 250 characters. The createNewUnique overloads, newTemp and createNewUnique with a message all
 * take their names from those builders. findUnusedName takes a different route: it probes the
 * store and appends a counter until it finds a free name. copyBytes and moveBytes read the whole
 * source through FileData and write it with FileRef.createNewFrom.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.collection.Pair;
import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.ResetableFileInputStream;
import welmevia.shared.util.Closable;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.io.IOException;

public class FileStoreUtil {

	
	
	/**
	 * Copies first and removes the source only after the copy returns, so a failed copy leaves the
	 * source in place.
	 */
	public static void moveBytes(FileStore sourceStore, String sourceName, FileStore destStore,
								 String destName) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException,
								 FileStoreNotAllowedException {
		copyBytes(sourceStore, sourceName, destStore, destName);
		sourceStore.remove(sourceName);
	}
	
	public static void copyBytes(FileStore sourceStore, String sourceName, FileStore destStore, String destName)
												throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException,
														FileStoreNotAllowedException {
		// The existence check comes before any write, so a missing source never creates a
		// destination file.
		FileData file = sourceStore.getData(sourceName);
		if (!file.exists())
			throw new FileStoreFileNotFoundException(sourceStore, sourceName);

		new FileRef(destStore, destName).createNewFrom(file);
	}

	/**
	 * Probes the sanitized name, then name-1, name-2 and so on, and returns the first name the
	 * store reports as absent.
	 */
	public static String findUnusedName(FileStore store, String name) throws IOException {
		String filename = StringUtil.toFilename(name);
		String testname = filename;
		
		int attempts = 0;
		boolean exists = true;
		
		while (true) {
			// Failures are counted per candidate name and reset for each new candidate, so each
			// name gets three retries.
			int ioErros = 0;
			
			while (true) {
				try {
					exists = store.exists(testname);
					break;
				} catch (IOException ex) {
					// On the first, second and third failure it passes 0xa ^ 1 = 11, 0xa ^ 2 = 8
					// and 0xa ^ 3 = 9 to addMills before retrying; the fourth failure rethrows.
					if (++ioErros > 3) {
						throw ex;
					} else {
						new TimeDelta().addMills(0xa ^ ioErros).sleep();
						continue;
					}
				} 
			}
			
			if (!exists) 
				return testname;
			
			attempts++;
			testname = filename+"-"+attempts;
		}
	}

	/**
	 * Writes the message at once under a uuid-based name that keeps the recommended extension, or
	 * one derived from the content type.
	 */
	public static FileRef createNewUnique(FileStore store, String recommendedName, InputStreamMessage message)
														throws IOException, FileStoreNotAllowedException, FileStoreFileAlreadyExistException {
		String filename = createFilenameUniqueWithContentType(recommendedName, message.getContentType());
		FileRef ref = new FileRef(store, filename).replaceContentType(message.getContentType());
		ref.createNewFrom(message);
		return ref;
	}

	/**
	 * Only builds the reference and writes nothing; the caller creates the data later.
	 */
	public static FileRef createNewUnique(FileStore store, String recommendedName,
										  String contentType) {
		String filename = FileStoreUtil.createFilenameUniqueWithContentType(recommendedName, contentType);
		return new FileRef(store, filename).replaceContentType(contentType);
	}

	public static FileRef createNewUnique(FileStore store, String recommendedName) {
		String filename = FileStoreUtil.createFilenameUnique(recommendedName);
		return new FileRef(store, filename);
	}

	public static FileRef createNewUnique(FileStore store, MimeType mimeType) {
		return FileStoreUtil.createNewUnique(store, null, mimeType);
	}

	public static FileRef createNewUnique(FileStore store, String recommendedName, MimeType mimeType) {
		String filename = FileStoreUtil.createFilenameUnique(recommendedName, mimeType.ext());
		return new FileRef(store, filename);
	}

	/**
	 * The file gets a uuid name and is deleted when closableSet closes. A local file is deleted
	 * through its java.io.File; any other store gets a Closable that calls remove and ignores
	 * errors.
	 */
	public static FileRef newTemp(ClosableSet closableSet, FileStore store, String recommendedName, final MimeType type) {
		String filename = FileStoreUtil.createFilenameUnique(recommendedName, type.ext());
		final FileRef file = new FileRef(store, filename).replaceContentType(type.getType());
		if (file.isLocalFileSystem()) 
			closableSet.addFileToDelete(file.toFileObj());
		else {
			closableSet.manage(new Closable() {
				public void close() {
					try {
						file.remove();
					} catch (IOException ex) {
						//Ignore
					} catch (FileStoreNotAllowedException e) {
						//Ignore
					}
				}
				
			});
		}
		
		return file;
	}

	/**
	 * like createFilenameUnique(SString name, SString filetype)
	 */
	public static String createFilenameUnique(String name) {
		return createFilenameUnique(SString.wrap(name)).toString();
	}

	/**
	 * @param name Either a filename with extension or just the name without extension
	 */
	public static SString createFilenameUnique(SString name) {
		// Splits off an existing extension so it is not treated as part of the base name.
		Pair<SString, SString> nameExt = MimeType.toNameAndExtension(name);
		return createFilenameUnique(nameExt.getFirst(), nameExt.getSecond());
	}


	/**
	 * Same as createFilenameUnique(null, filetype)
	 */
	public static String createFilenameUniqueWithExtension(String filetype) {
		return createFilenameUnique(null, filetype);
	}


	/**
	 * like createFilenameUnique(SString name, SString filetype)
	 */
	public static String createFilenameUnique(String name, String filetype) {
		return createFilenameUnique(SString.wrap(name), SString.wrap(filetype)).toString();
	}

	
	/**
	 * If the file name exceeds 250 chars, the name base is shortened first, then the filetype.
	 *
	 * Returns name + "-" + uuid + "." + filetype
	 *
	 * @param filetype ext (without preceding the ".")
	 */
	public static SString createFilenameUnique(SString name, SString filetype) {
		// Dots in the base become underscores, so the only dot left is the one before the
		// extension.
		name= name.replace(".", "_");
		String uuid = StringUtil.uuidCompact();
		// The parts are base, dash, uuid, dot and extension. For example, a total of 260 gives
		// over = 10, and the base loses its last 10 characters.
		int len = name.length() + 1 + uuid.length() + 1 + filetype.length();
		if (len <= 250) 
			return name.append("-", uuid).append(".", filetype);

		int over = len - 250; //over sized
		int end = name.length() - over;
		// When the base is no longer than the excess, the base and its dash are dropped entirely.
		if (end > 0) 
			return name.substr(0, end).append("-", uuid).append(".", filetype);
		len = uuid.length() + 1 + filetype.length();
		if (len <= 250) 
			return SString.wrap(uuid).append(".", filetype);

		over = len - 250; //over sized
		// As a last resort the extension is cut so that uuid.ext fits in 250.
		filetype = filetype.substr(0, filetype.length() - over);
		return SString.wrap(uuid).append(".", filetype);
	}

	/**
	 * @param recommendedName Recommended filename, either with or without file extension
	 */
	public static String createFilenameUniqueWithContentType(String recommendedName, String contentType) {
		// This builder uses StringUtil.uuid rather than uuidCompact, and it trims the base instead
		// of replacing its dots.
		String uniqueName = StringUtil.uuid();
		String ext = StringUtil.tail(recommendedName, ".", -1, false);
		// If the recommended name has no extension, one comes from the content type; the extension
		// may stay null, and then no dot is added.
		if (StringUtil.isEmpty(ext)) {
			MimeType type = MimeType.fromContentType(contentType);
			ext = type.extOrNull();
		}

		// Space is reserved for the uuid, the dash and, if present, the dot and extension; with
		// extension "pdf" that is uuid length plus 5. The base is trimmed to the remainder.
		int maxLength = 250 - (uniqueName.length() + 1 + (ext == null ? 0 : 1 + ext.length()));

		String namePart = StringUtil.head(recommendedName, ".", -1, true);
		namePart = StringUtil.toFilename(namePart);
		
		namePart = StringUtil.trimTo(namePart, maxLength);
		String filename = StringUtil.combine(namePart, "-", uniqueName);
		if (ext != null)
			filename = StringUtil.combine(filename, ".", ext);
		return filename;
	}

	/**
	 * FileStore-specific failures are wrapped in IOExceptionWrapper, so callers only handle
	 * IOException.
	 */
	public static void copyTo(File input, FileRef dest, String contentType) throws IOException {
		try {
			dest.createNewFrom(new ResetableFileInputStream(input), contentType);
		} catch (FileStoreNotAllowedException e) {
			throw new IOExceptionWrapper(e);
		} catch (FileStoreFileAlreadyExistException e) {
			throw new IOExceptionWrapper(e);
		}
	}


	/**
	 * Accepts null and ignores IOException, which suits cleanup paths where failure must not
	 * propagate.
	 */
	public static void removeQuiet(FileStore fileStore) {
		if (fileStore == null)
			return;
		try {
			fileStore.removeAll();
		} catch (IOException ex) {
			//Ignore
		}
	}

	public static void removeQuiet(FileRef fileRef) {
		if (fileRef == null)
			return;
		try {
			fileRef.removeIfExists();
		}
		catch (FileStoreNotAllowedException e) {
			//Ignore
		} catch (IOException e) {
			//Ignore
		}
	}

	/**
	 * @return A reference pointing to the non VAR store (the one that will be used to load or write data)
	 */
	public static String dereference(FileStore store) {
		if (store == null)
			return null;
		// Follows each VarFileStore to its inner store until it reaches one that is not a
		// VarFileStore, then returns that store's reference.
		if (store instanceof VarFileStore)
			return dereference(store.getInnerFileStore());
		return store.getReference();
	}

	public static String toStringDebug(FileStore store) {
		if (store == null)
			return null;
		// Renders the chain as "var := var := base" by recursing the same way as dereference.
		if (store instanceof VarFileStore)
			return store.getReference()+" := "+ toStringDebug(store.getInnerFileStore());
		return store.getReference();
	}
}
