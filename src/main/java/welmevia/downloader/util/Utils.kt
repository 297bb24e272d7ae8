/*
 * General helpers with no shared state: a retry loop with growing pauses, bounds-checked lookups
 * and first-match search on arrays and lists, URL syntax checking, appending a form-encoded query
 * parameter, and opening URLs or folders with java.awt.Desktop. The Desktop helpers depend on the
 * environment supporting desktop browsing and opening.
 */
package welmevia.downloader.util

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URL
import java.net.URLEncoder

// Retries up to max times, sleeping millsSleep * attempt^2 between failed attempts.
inline fun <T> retry(max: Int = 3, millsSleep: Int = 0, block: () -> T): T {
    // Example: max 3 and millsSleep 100 sleeps 100 ms after the first failure and 400 ms after the
    // second, with no sleep after the third, which rethrows that last exception.
    var lastEx: Exception? = null
    for (i in 1..max) {
        try {
            return block()
        } catch (ex: Exception) {
            lastEx = ex
            if (i < max) {
                Thread.sleep((millsSleep * i * i).toLong())
            }
        }
    }
    // Reached only after every attempt fails, or at once when max is zero or less, which throws
    // IllegalStateException.
    throw lastEx ?: IllegalStateException()
}

inline fun <T> listBy(size: Int, f: (Int) -> T) = List(size, f)

fun Exception.toStringClassMessage(): String {
    return if (this.message.isNullOrBlank()) {
        this::class.java.simpleName
    } else {
        "${this::class.java.simpleName}:${this.message}"
    }
}

fun <T> Array<T>.tryGet(index: Int): T? {
    // Negative or too-large indices give null instead of throwing.
    return if (this.indices.contains(index)) this[index] else null
}

fun <T> List<T>.tryGet(index: Int): T? {
    return if (this.indices.contains(index)) this[index] else null
}

fun <T> List<T>.positionOf(target: T): Int {
    // Matches with equals and returns the first index; -1 means absent.
    forEachIndexed { index, item ->
        if (item == target) {
            return index
        }
    }
    return -1
}


inline fun String.isValidUrlSyntax(): Boolean {
    if (this.isBlank()) {
        return false
    }

    // Only parseability by java.net.URL is checked, such as a known protocol; nothing is fetched.
    return try {
        URL(this)
        true
    } catch (e: Exception) {
        false
    }
}

inline fun URL.addParameter(paramName: String, paramValue: String): URL {
    // The existing raw query is kept, and the new pair, form-encoded, is appended after "&". The
    // five-argument URI constructor quotes characters that are illegal in the other components.
    val oldUri = URI(this.toExternalForm())
    val newPair = URLEncoder.encode(paramName, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8")

    val newQuery: String?
    if (oldUri.rawQuery == null) {
        newQuery = newPair
    } else {
        newQuery = oldUri.rawQuery + "&" + newPair
    }

    val base = URI(
            oldUri.getScheme(),
            oldUri.getAuthority(),
            oldUri.getPath(),
            null,
            null
    ).toString()
    val fragment = oldUri.rawFragment?.let { "#$it" } ?: ""
    return URL("$base?$newQuery$fragment")
}

inline fun URL.openInBrowser() {
    Desktop.getDesktop().browse(toURI())
}

inline fun File.browseDirectory(): Boolean {
    return try {
        // A file or a non-directory path opens its parent folder; a null parent ends in the catch
        // and gives false.
        val path = if (isDirectory) this else parentFile
        Desktop.getDesktop().open(path.absoluteFile)
        true
    } catch (e: Exception) {
        warn(e) { "Unable to browse directory: ${absolutePath}" }
        false
    }
}
