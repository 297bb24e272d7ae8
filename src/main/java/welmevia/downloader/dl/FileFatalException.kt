/*
 * Base for errors that fail only the current item, never requeued.
 */
package welmevia.downloader.dl

open class FileFatalException(message: String) : Exception(message)
