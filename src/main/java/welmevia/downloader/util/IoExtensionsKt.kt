/*
 * Copies bytes between streams with a stop test that the caller controls. Opens HTTP connections
 * that turn failed responses into HttpException carrying the status code and the error body. Also
 * adds small File helpers for directory checks and numbered sibling names.
 */
package welmevia.downloader.util

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

// Returns true once the input is exhausted, false if loopCheck stopped the copy early.
fun InputStream.copyToLoop(output: OutputStream, buffer: ByteArray = ByteArray(1024), loopCheck: (bytes: Long) -> Boolean): Boolean =
    output.use {
        use { input ->
            var bytesCopied: Long = 0
            do {
                val bytes = input.read(buffer)
                // A negative read means the input has ended, so the whole function returns true
                // once use has closed both streams.
                if (bytes < 0) return true
                bytesCopied += bytes
                output.write(buffer, 0, bytes)
            } while(loopCheck(bytesCopied))
        }
        return false
    }

fun URL.openHttpConnection(connectionTimeoutMills: Int, userAgent: String? = null): HttpInputStream {
    val con = openConnection() as HttpURLConnection
    try {
        if (userAgent != null)
            con.setRequestProperty("User-Agent",  userAgent)
        con.connectTimeout = connectionTimeoutMills
        // Reading inputStream sends the request, so HTTP errors surface here and are converted in
        // the catch.
        val inputStream = con.inputStream
        return HttpInputStream(con, inputStream)
    } catch (ex: IOException) {
        throw toHttpException(con, ex)
    }
}

fun toHttpException(connection: HttpURLConnection, ex: IOException): IOException = with(connection) {
    if (responseCode > 0) {
        val message = errorStream?.reader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        HttpException(responseCode, message, ex)
    }
    else ex
}

fun File.child(name: String) = File(this, name)
fun File.isEmpty() = list().isEmpty()
fun File.isNotEmpty() = !isEmpty()

infix fun File.appendNumber(counter: Int): File {
    val head = name.headLast(".")
    val ext = name.tailLast(".")
    val newName =
        if (head.isEmpty()) "$name-$counter"
        else "$head-$counter.$ext"
    return File(parent, newName)
}
