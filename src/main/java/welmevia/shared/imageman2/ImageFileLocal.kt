/*
 * Pairs a local file with its image format, dimensions and orientation. Every FileLocal member is
 * delegated to the wrapped file. unwrap and flush forward only when that file implements Wrapper
 * or Flushable; otherwise unwrap returns null and flush does nothing.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.io.filestore.Flushable
import welmevia.shared.ioext.fullPath
import welmevia.shared.util.Dimensions
import welmevia.shared.util.Wrapper

import java.io.File

data class ImageFileLocal(
    private val file: FileLocal,
    val format: String,
    val dimensions: Dimensions,
    val orientation: ExifOrientation
): FileLocal by file, Wrapper, Flushable {
    /**
     * The file itself is private, so these accessors expose its path, its File object and its
     * name.
     */
    val fullPath: String
        get() = file.fullPath;

    val fileObj: File
            get() = file.file

    val filename: String
        get() = file.file.name


    override fun <T> unwrap(type: Class<T>): T? {
        return if (file is Wrapper) file.unwrap(type) else null
    }

    override fun flush(force: Boolean) {
        if(file is Flushable){
            file.flush(force)
        }
    }

    override fun toString(): String {
        return "ImageFileLocal(${format}:${dimensions} ${orientation} ${file})"
    }
}
