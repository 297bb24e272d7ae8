/*
 * WmException subtype whose status code is always 403.
 */
package welmevia.shared.webmethod

class WmNotAllowedException
constructor(message: String,
            cause: Exception? = null):
    WmException(403, message, cause)
