/*
 * Holds a splash message and its link as a plain string.
 */
package welmevia.downloader.status

data class Splash(val message: String, val link: String)
