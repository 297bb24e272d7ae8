/*
 * Gives a java.io.File view of a FileRef. Local refs are used in place. A remote ref is copied
 * into a unique file in the local FileStore on the first getFile, and flush writes it back when
 * its length or modification time changed. close deletes a remote ref's temporary copy after an
 * optional flush. It deletes a local ref's own file only when deleteOnClose was set. The
 * builder-style flags must be set before close to take effect.
 */
package welmevia.shared.io.filestore

import welmevia.shared.io.InputStreamMessage
import welmevia.shared.util.Wrapper
import java.io.File

class FileRefLocal(private val localStore: FileStore, val ref: FileRef) : FileLocal, Flushable, Wrapper {
    private var forceDeleteOnClose = false
    private var forceFlushOnClose = false
    private var neverFlushOnClose = false
    private var reusable = false
    private var closed = false
    private var lastUpdatedTime = 0L
    private var lastLength = 0L
    private var localFile: File? = null

    init {
        require(localStore.isLocalFileSystem()) { "LocalStore must be local" }
    }

    override
    fun getFile(): File {
        // After close, getFile throws unless allowReuse was called; a reusable remote instance
        // makes a fresh copy because close cleared localFile.
        if (closed && !reusable) throw IllegalStateException("Already Closed")
        if (localFile == null) {
            val newFile = when {
                ref.isLocalFileSystem() -> ref.toFileObj()
                else -> {
                    val data = ref.getData()
                    when {
                        // Existing remote data is copied in; otherwise a unique local file is
                        // created without data for the caller to fill.
                        data.exists() -> FileStoreUtil.createNewUnique(localStore, ref.name, data as InputStreamMessage).toFileObj()
                        else -> FileStoreUtil.createNewUnique(localStore, ref.name).toFileObj()
                    }
                }
            }
            localFile = newFile
            // Baseline for flush's change check.
            lastLength = newFile.length()
            lastUpdatedTime = newFile.lastModified()
        }
        return localFile!!
    }

    override fun toString(): String = "FileRefLocal(${ref.reference})"

    override
    fun <T> unwrap(type: Class<T>): T? =
        if (type.isInstance(ref)) type.cast(ref)
        else null

    override
    fun flush(force: Boolean) {
        val localFile = this.localFile ?: return
        if (!ref.isLocalFileSystem()) {
            val currentLength = localFile.length()
            val changedTime = localFile.lastModified()
            // A different length or a newer timestamp counts as a change: same length 10 but a
            // later modification time still copies back.
            val changed = currentLength != lastLength || lastUpdatedTime < changedTime
            if (changed || !ref.exists() || force) {
                FileRef(localFile).copyTo(ref)
                lastUpdatedTime = changedTime
                lastLength = currentLength
            }
        }
    }

    @Synchronized
    override
    fun close() {
        localFile?.also {
            // Local refs point at the real file, so it is kept unless deleteOnClose was set.
            if (ref.isLocalFileSystem()) {
                if (forceDeleteOnClose) {
                    it.delete()
                    localFile = null
                }
            } else {
                if (!neverFlushOnClose) flush(forceFlushOnClose)
                it.delete()
                localFile = null
            }
            // Set only when getFile had produced a file; closing an instance never used leaves it
            // open.
            closed = true
        }
    }

    fun deleteOnClose(): FileRefLocal {
        forceDeleteOnClose = true
        return this
    }

    fun forceFlushOnClose(): FileRefLocal {
        forceFlushOnClose = true
        return this
    }

    fun neverFlushOnClose(): FileRefLocal {
        neverFlushOnClose = true
        return this
    }

    fun allowReuse(): FileRefLocal {
        reusable = true
        return this
    }

    companion object {
        @JvmStatic
        fun fromLocal(ref: FileRef): FileRefLocal {
            require(ref.isLocalFileSystem()) { "Not Local" }
            return FileRefLocal(ref.getFileStore(), ref)
        }

        @JvmStatic
        fun fromLocal(file: File): FileRefLocal = fromLocal(FileRef(file))

        @JvmStatic
        fun fromLocal(file: String): FileRefLocal = fromLocal(File(file))
    }

}
