/*
 * WmException subtype whose status code is always 404.
 */
package welmevia.shared.webmethod

class WmNotFoundException
constructor(message: String,
            cause: Exception? = null):
    WmException(404, message, cause)
