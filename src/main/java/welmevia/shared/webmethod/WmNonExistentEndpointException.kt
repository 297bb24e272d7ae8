/*
 * WmException subtype whose status code is always 404, the same as WmNotFoundException.
 */
package welmevia.shared.webmethod

class WmNonExistentEndpointException
constructor(message: String,
            cause: Exception? = null):
    WmException(404, message, cause)
