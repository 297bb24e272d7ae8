/*
 * Open base exception for errors that end a session.
 */
package welmevia.downloader.dl

open class SessionFatalException(message: String) : Exception(message)
