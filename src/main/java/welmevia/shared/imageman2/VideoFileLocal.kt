/*
 * Pairs a local file with its video metadata, passing file access, closing and unwrapping straight
 * through to the wrapped file.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.filestore.FileLocal
import welmevia.shared.video.VideoInfo

class VideoFileLocal(
    private val wrapped: FileLocal,
    val info: VideoInfo
) : FileLocal {
    /**
     * Read once at construction from the wrapped file.
     */
    val ext = file.extension

    override fun toString() = "$info $wrapped"
    override fun close() = wrapped.close()
    override fun getFile() = wrapped.file
    override fun <T : Any> unwrap(type: Class<T>) =
        wrapped.unwrap(type)

}
