/*
 * Raised when the config file cannot be created, read or written.
 */
package welmevia.downloader.config

class ConfigException(
    msg: String,
    cause: Throwable? = null
) : Exception(msg, cause)
