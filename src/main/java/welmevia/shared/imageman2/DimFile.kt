/*
 * Pairs a file reference with its image dimensions.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.filestore.FileRef
import welmevia.shared.util.Dimensions

interface DimFile
{
    val file: FileRef
    val dimensions: Dimensions
}
