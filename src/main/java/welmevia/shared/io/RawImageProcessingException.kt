/*
 * IOException subtype carrying only a message, so general I/O error handling also catches it.
 */
package welmevia.shared.io

import java.io.IOException

class RawImageProcessingException(message:String) : IOException(message)
