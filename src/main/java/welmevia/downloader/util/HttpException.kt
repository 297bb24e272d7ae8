/*
 * An IOException that also carries an HTTP status code.
 */
package welmevia.downloader.util

import java.io.IOException

class HttpException(val status:Int, message:String, ex:Exception? = null):IOException(message, ex)
