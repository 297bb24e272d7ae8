/*
 * Tracks one file to fetch: its path, its target file, its URL, how many attempts it has made and
 * its last error. The nullable success field records whether it has finished, and whether it
 * failed.
 */
package welmevia.downloader.dl

import welmevia.downloader.util.Path

import java.io.File
import java.net.URL

class DownloadItem(val path : Path,
                   val file : File,
                   var url : URL) {

    var attempts : Int = 0
    var maxAttempts : Int = 3
    var lastEx : Exception? = null
    var success : Boolean? = null

    val failed: Boolean get() { return success == false }
    val completed : Boolean get() { return success != null }

    fun isOutOfTries(): Boolean {
        return attempts >= maxAttempts
    }

    /**
     * Counts the try and keeps its error. With the default maxAttempts, isOutOfTries turns true
     * after the third call.
     */
    infix fun failedAttempt(ex : Exception) {
        attempts++
        lastEx = ex
    }

    companion object {
        val NULL : DownloadItem = DownloadItem(Path(""), File(""), URL("file://null"))
    }

    override fun toString(): String {
        return "Item($path ${file} ${url})"
    }
}
