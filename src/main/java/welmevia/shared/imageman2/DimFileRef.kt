/*
 * Immutable DimFile built directly from a file reference and dimensions.
 */
package welmevia.shared.imageman2

import welmevia.shared.io.filestore.FileRef
import welmevia.shared.util.Dimensions

class DimFileRef(override val file: FileRef, override val dimensions: Dimensions) : DimFile
