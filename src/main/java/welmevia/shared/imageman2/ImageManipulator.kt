package welmevia.shared.imageman2

import com.thebuzzmedia.exiftool.ExifTool
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.util.Closable
import welmevia.shared.util.StringUtil

/**
 * Registers the receiver with closables and returns it, so it can be created and registered
 * inline.
 */
infix fun <T : Closable> T.addTo(closables: Closables): T = apply { closables.add(this) }

/**
 * The tools and the temp store one request's image processes work with. Temp outputs of the
 * processes are registered with [closables] and removed when this is closed.
 */
class ImageManipulator(
    val tempStore: FileStore,
    val rawProcessor: String,
    val exifTool: ExifTool,
    val colorProfileLocation: String,
    val invoker: ProcessInvoker,
    val commands: ImageCommands,
    val interrogator: ImageInterrogator
) : Closable {
    val closables = Closables("ImageManipulator")

    override fun close() = closables.close()

    companion object {
        /**
         * Makes a usage unique, e.g. "thumb" gives "thumb-" followed by a uuid.
         */
        fun usageWithUuid(usage: String) = "$usage-${StringUtil.uuid()}"
    }
}
