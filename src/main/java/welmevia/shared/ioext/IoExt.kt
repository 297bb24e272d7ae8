/*
 * Kotlin extensions that bridge local files, file-store references, stream wrappers and byte
 * arrays. File properties read the underlying java.io.File on each access, so size and emptiness
 * reflect the disk at that moment. Strings become in-memory streams, and byte arrays are
 * concatenated or partitioned through a ByteBuffer.
 */
package welmevia.shared.ioext

import welmevia.shared.io.ByteArrayInputStreamMessage
import welmevia.shared.io.InputStreamMessage
import welmevia.shared.io.InputStreamSource
import welmevia.shared.io.InputStreamWrappedSource
import welmevia.shared.io.IoUtil
import welmevia.shared.io.MimeType
import welmevia.shared.io.SizeInBytes
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.io.filestore.FileStoreFileAlreadyExistException
import welmevia.shared.io.filestore.FileStoreFileNotFoundException
import welmevia.shared.io.filestore.FileStoreNotAllowedException
import welmevia.shared.io.filestore.Flushable
import welmevia.shared.io.stream.InputStreamFile
import welmevia.shared.io.stream.InputStreamFiles
import welmevia.shared.io.stream.OutputStreamFile
import welmevia.shared.io.stream.OutputStreamFiles
import welmevia.shared.util.StringUtil

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

val File.fullPath get() = absolutePath
val File.sizeInBytes get() = SizeInBytes(length())


@Throws(
    FileStoreFileAlreadyExistException::class,
    FileStoreFileNotFoundException::class,
    FileStoreNotAllowedException::class,
    IOException::class
)
/**
 * Wraps the local file in a FileRef, so the copy and its declared exceptions come from
 * FileRef.copyTo.
 */
fun FileLocal.copyTo(fileRef: FileRef) {
    FileRef(file).copyTo(fileRef)
}

@get:Throws(IOException::class)
val FileLocal.fileRef get() = FileRef(file)
@get:Throws(IOException::class)
val FileLocal.fileObj get() = file
@get:Throws(IOException::class)
val FileLocal.filename get() = file.name
@get:Throws(IOException::class)
val FileLocal.ext get() = file.extension
@get:Throws(IOException::class)
val FileLocal.sizeInBytes get() = SizeInBytes(file.length())

@get:Throws(IOException::class)
val FileLocal.mimeType get() = MimeType.fromString(ext)
val FileLocal.fullPath get() = file.fullPath
@get:Throws(IOException::class)
val FileLocal.isEmpty get() = file.length() == 0L

@Throws(IOException::class)
fun FileLocal.toInputStreamFile() = InputStreamFiles.fromFile(file)
@Throws(IOException::class)
fun FileLocal.toOutputStreamFile(): OutputStreamFile {
    return OutputStreamFiles.fromFile(file)
}

/**
 * Lower-cased so callers can compare extensions without case, and a null from
 * StringUtil.getExtension becomes the empty string.
 */
val InputStreamFile.ext: String
    get() = StringUtil.getExtension(filename)?.toLowerCase() ?: ""

val InputStreamFile.mimeType get() = MimeType.fromContentType(contentType)

@Throws(IOException::class)
fun InputStreamMessage.readText() = IoUtil.toString(this)

@Throws(IOException::class)
fun FileRef.readText() = IoUtil.toString(openInputStream())


@Throws(IOException::class)
inline fun <T> FileStore.newTempDelete(name: Any, f: (DirFileStore) -> T): T {
    val localStore = DirFileStore.newTemp(this, StringUtil.toFilename(name.toString()))
    try {
        return f(localStore)
    } finally {
        localStore.removeAll()
    }
}


/**
 * Flushes this object if it implements [Flushable]
 */
fun Any.flush() {
    if (this is Flushable) flush(false)
}

/**
 * Forces a flush of this object if it implements [Flushable]
 */
fun Any.flushForce() {
    if (this is Flushable) flush(true)
}


/**
 * Defaults to text/plain, unlike toInputStreamMessage, which requires the content type.
 */
fun String.toInputStreamSource(contentType: String = "text/plain"): InputStreamSource =
    ByteArrayInputStreamMessage(this, contentType)

fun String.toInputStreamMessage(contentType: String): InputStreamMessage =
    ByteArrayInputStreamMessage(this, contentType)

fun String.toInputStream(): InputStream = ByteArrayInputStream(toByteArray())

fun InputStream.toSource(): InputStreamSource = InputStreamWrappedSource(this)


operator fun SizeInBytes.plus(other: SizeInBytes) = this.plus(other)
operator fun SizeInBytes.minus(other: SizeInBytes) = this.minus(other)

/**
 * Sizes one buffer to the total length first, then copies the arrays in argument order. For
 * example, arrays of 2 and 3 bytes give a 5-byte result with the first array at indexes 0 and 1.
 */
fun combine(vararg arrays: ByteArray): ByteArray {
    var sum = 0
    arrays.forEach { a -> sum += a.size }
    val buf = ByteBuffer.allocate(sum)
    arrays.forEach { a -> buf.put(a) }
    return buf.array()
}
/**
 * Fills each target array in turn from successive bytes of this, each taking exactly its own size.
 * Leftover bytes are ignored, and ByteBuffer.get throws BufferUnderflowException if this is
 * shorter than the targets' total.
 */
fun ByteArray.split(vararg into:ByteArray) {
    val buf = ByteBuffer.wrap(this)
    for (a in into) {
        buf.get(a)
    }
}
