/*
 * Bundles a session's local data directory with observable download settings, and derives the
 * project folder from them.
 */
package welmevia.downloader.dl

import welmevia.shared.kotlin.extensions.ObservableValue

import java.io.File

class DownloadContext(val localDataStore: File,
                      val downloadBase: ObservableValue<File>,
                      val projectName: ObservableValue<String>,
                      var setupsAsFolders: ObservableValue<Boolean>) {

    val projectFolder: File
        get() {
            // Recomputed on every read, and the name is trimmed: name " A " under base /dl gives
            // /dl/A.
            return File(downloadBase.value, projectName.value.trim())
        }
}
