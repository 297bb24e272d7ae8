/*
 * Default download folder and thread count that seed Config's settings.
 */
package welmevia.downloader.config

import java.io.File

data class ConfDefaults(
    val downloadPath: File,
    val downloadThreads: Int)
