/*
 * Exception for endpoint failures that carries an HTTP status code through its WmException base.
 */
package welmevia.shared.webmethod

class WmEndpointException
@JvmOverloads
constructor(httpStatusCode: Int,
            message: String,
            cause: Exception? = null):
    WmException(httpStatusCode, message, cause) {

    // When no status code is given, 500 is used.
    constructor(message: String,
                cause: Exception? = null): this(500, message, cause)
}
