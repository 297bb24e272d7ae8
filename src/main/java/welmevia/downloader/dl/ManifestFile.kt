/*
 * Fetches a JSON download manifest from a URL that passes a protocol and host check, saves it to a
 * timestamped file in the app data directory, and wraps a ManifestParser around that file. Callers
 * get an instance only through download, then can ask for the first name and the total file count,
 * then call parse. parse turns the manifest's folders and files into local destinations through a
 * handler and records any next-batch URL. nextUrl stays null until parse reports one, so it should
 * be read after parse.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppInfo
import welmevia.downloader.DownloaderException
import welmevia.downloader.util.Log
import welmevia.downloader.util.Path
import welmevia.downloader.util.addParameter
import welmevia.shared.date.extensions.toString
import java.io.File
import java.io.IOException
import java.lang.System.currentTimeMillis
import java.net.URISyntaxException
import java.net.URL
import java.util.Date

class ManifestFile private constructor(
    private val parser: ManifestParser
) {

    /**
     * Set only from onNextUrl during parse; if the parser reports more than one next URL, the last
     * one wins.
     */
    private var _nextUrl: String? = null

    val nextUrl: String? get() = _nextUrl

    fun validateAndExtractName(): String {
        return parser.extractFirstName()
    }

    fun extractTotalFileCount(): Int {
        return parser.extractTotalFileCount()
    }

    /**
     * The caller's onFile gets the entry path, its resolved folder and the parsed URL, and the
     * File it returns is passed back to the parser.
     */
    fun parse(baseFolder: File, projectFolder: File, setupsAsFolders: Boolean, onFile: (Path, File, URL) -> File) {
        parser.parse(
            baseFolder,
            object : ManifestParser.Handler {
                override fun onFolder(path: Path, currentFolder: File): File {
                    //If it has no parent or if it should not be a sub folder, then use the Project root
                    return if(path.parent == null || !setupsAsFolders) projectFolder else currentFolder
                }

                override fun onFile(path: Path, currentFolder: File, url: String): File {
                    // An unparseable url string makes URL throw here, and that exception
                    // propagates out of parse.
                    return onFile(path, currentFolder, URL(url))
                }

                override fun onNextUrl(nextUrl: String) {
                    _nextUrl = nextUrl
                }
            }
        )
    }

    companion object {

        /**
         * Millisecond precision gives each download its own file name unless two downloads start
         * within the same millisecond.
         */
        private fun Date.toStringDateTimeMillsFileName(): String =
            toString("yyyy-MM-dd_HH-mm-ss_SSS")

        @Throws(IOException::class, URISyntaxException::class)
        fun download(urlIn: URL, downloadNumber: Int, appDataDir: File): ManifestFile {

            fun allowedUrl(url: URL): Boolean {
                var allow = false
                // The check passes only for https with a host ending in ".vendor.example", or for
                // http or https on localhost. For example, http on a vendor subdomain fails it.
                if (url.protocol.equals("https", true) && url.host.endsWith(".vendor.example", true)) {
                    allow = true
                }
                if ((url.protocol.equals("https", true) || url.protocol.equals("http", true)) && url.host.equals(
                        "localhost",
                        true
                    )
                ) {
                    allow = true
                }
                return allow
            }

            if (!allowedUrl(urlIn)) {
                throw DownloaderException("Requested manifest URL is not allowed.", null)
            }

            val dest = appDataDir.getJsonFileStorageLocation()

            // The batch number travels as a query parameter, so each batch request has a different
            // URL.
            val url = urlIn.addParameter("batchNumber", downloadNumber.toString())
            val conn = url.openConnection()
            // The first batch asks the server for a 15000 ms timeout and later batches ask for
            // 60000 ms, sent in a request header. This is separate from the client's own connect
            // and read timeouts set below.
            val timeout = if (downloadNumber == 1) 15000 else 60000
            conn.setRequestProperty("User-Agent", AppInfo.userAgent)
            conn.setRequestProperty("dfs-request-timeout", timeout.toString())
            conn.readTimeout = 240000 /* 4 minutes*/
            conn.connectTimeout = 10000 /* 10 seconds*/
            val startTime = currentTimeMillis()
            // The ManifestFile is built only after the whole body has been copied to disk, so a
            // failed read throws before any parser exists.
            return conn.getInputStream().use { ins ->
                dest.outputStream().buffered().use { out ->
                    val bytesReceived = ins.copyTo(out)

                    out.flush()
                    out.close()

                    val runTime = currentTimeMillis() - startTime
                    Log.info("Finished downloading JSON from URL: $url ($bytesReceived bytes received in ${runTime}ms)")
                    val parser = ManifestParser(dest)
                    ManifestFile(parser)
                }
            }
        }

        private fun File.getJsonFileStorageLocation(): File {
            assert(isDirectory) { "Data dir must be directory: $this" }
            // Each call makes a fresh file name from the current time, so earlier manifests are
            // not overwritten.
            return File(this, "download_manifest_${Date().toStringDateTimeMillsFileName()}.json")
        }
    }

}
