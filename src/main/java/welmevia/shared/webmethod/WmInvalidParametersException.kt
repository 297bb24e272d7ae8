/*
 * WmException subtype whose status code is always 400.
 */
package welmevia.shared.webmethod

class WmInvalidParametersException
constructor(message: String,
            cause: Exception? = null):
    WmException(400, message, cause)
