/*
 * Gives every object shorthand calls that forward to Log, ignoring the receiver. Both fail and
 * error write at ERROR level, and a cause adds its stack trace.
 */
package welmevia.downloader.util

inline fun Any.info(message: String) = Log.info(message)
inline fun Any.warn(message: String, cause: Throwable? = null) = if (cause != null) Log.warn(message, cause) else Log.warn(message)
inline fun Any.fail(message: String, cause: Throwable? = null) = if (cause != null) Log.error(message, cause) else Log.error(message)
inline fun Any.error(message: String, cause: Throwable? = null) = fail(message, cause)
/**
 * The lambda is always invoked, since Log does no level filtering.
 */
inline fun Any.info(message: () -> String) = info(message())
inline fun Any.warn(cause: Throwable? = null, message: () -> String) = warn(message(), cause)
inline fun Any.fail(cause: Throwable? = null, message: () -> String) = fail(message(), cause)
inline fun Any.error(cause: Throwable? = null, message: () -> String) = fail(message(), cause)
