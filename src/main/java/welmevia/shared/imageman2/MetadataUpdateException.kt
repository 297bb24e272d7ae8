/*
 * An Exception with a message and an optional cause.
 */
package welmevia.shared.imageman2

class MetadataUpdateException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)
