/*
 * Base exception that pairs a message and an optional cause with an HTTP status code.
 */
package welmevia.shared.webmethod

open class WmException
@JvmOverloads
constructor(val httpStatusCode: Int,
            message: String,
            cause: Exception? = null): Exception(message, cause)
