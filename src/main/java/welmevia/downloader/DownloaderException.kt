/*
 * Exception subclass carrying a message and a nullable cause.
 */
package welmevia.downloader

class DownloaderException : Exception {
    constructor(msg: String, cause: Throwable?) : super(msg, cause)
}
