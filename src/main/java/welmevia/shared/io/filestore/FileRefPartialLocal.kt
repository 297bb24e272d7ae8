/*
 * Gives a java.io.File for a FileRef, but for a remote ref fetches only fetchSize bytes through
 * getDataPartial into a unique local file; local refs are used in place. Nothing is written back,
 * close deletes only remote copies, and the instance cannot be reopened.
 */
package welmevia.shared.io.filestore

import welmevia.shared.io.InputStreamMessage
import welmevia.shared.io.SizeInBytes
import welmevia.shared.util.Wrapper
import java.io.File

class FileRefPartialLocal(private val localStore: FileStore, val ref: FileRef, val fetchSize: SizeInBytes)
    : FileLocal, Wrapper {

    private var closed = false
    private var localFile: File? = null

    init {
        require(localStore.isLocalFileSystem()) { "LocalStore must be local" }
    }

    override
    fun getFile(): File {
        if (closed) throw IllegalStateException("Already Closed")
        if (localFile == null) {
            val newFile = when {
                ref.isLocalFileSystem() -> ref.toFileObj()
                else -> {
                    val data = ref.getDataPartial(fetchSize)
                    when {
                        data.exists() -> FileStoreUtil.createNewUnique(
                            localStore,
                            ref.name,
                            data as InputStreamMessage
                        ).toFileObj()
                        else -> FileStoreUtil.createNewUnique(localStore, ref.name).toFileObj()
                    }
                }
            }
            localFile = newFile
        }
        return localFile!!
    }

    override
    fun close() {
        // Set unconditionally, so getFile fails afterwards even if it was never called.
        closed = true
        if (!ref.isLocalFileSystem()) {
            localFile?.also {
                it.delete()
            }
        }
        // For a local ref this only drops the reference; the file itself stays.
        localFile = null
    }

    override
    fun <T> unwrap(type: Class<T>): T? =
        if (type.isInstance(ref)) type.cast(ref)
        else null
}
