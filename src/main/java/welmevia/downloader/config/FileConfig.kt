/*
 * A file setting, exported as an absolute path and read back from a path string.
 */
package welmevia.downloader.config

import java.io.File

class FileConfig(key: String, init: File): ConfigItem<File>(key, init) {

    override fun export(): String = value.absolutePath

    override fun setValue(str: String) { value = File(str) }

}
