/*
 * Declares how to read image information from a local file.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.filestore.FileLocal

interface ImageInterrogator {
    fun getImageInfo(file: FileLocal): ImageFileLocal
}
