/*
 * Wraps the response stream of an HttpURLConnection and forwards every stream call to it. Each
 * IOException from read, skip, available, reset or close is replaced by the exception that
 * toHttpException builds from the connection, so callers see the failure in HTTP terms. It also
 * exposes the length, type and encoding headers of the response.
 */
package welmevia.downloader.util

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Basic Wrapper around InputStreams to provide meaningful HttpErrors
 */
class HttpInputStream(val connection: HttpURLConnection, val stream:InputStream):InputStream() {

    /**
     * Needs a numeric content-length header; if the header is missing or not numeric, this getter
     * throws.
     */
    val contentLength:Long get() = connection.getHeaderField("content-length").toLong()

    val contentType:String get() = connection.contentType

    val contentEncoding:String get() = connection.contentEncoding

    @Throws(IOException::class)
    override fun read(): Int {
        return try {
            stream.read()
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray?): Int {
        return try {
            stream.read(b)
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        return try {
            stream.read(b, off, len)
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }

    @Throws(IOException::class)
    override fun skip(len: Long): Long {
        return try {
            stream.skip(len)
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }

    @Throws(IOException::class)
    override fun available(): Int {
        return try {
            stream.available()
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }
    /**
     * mark and markSupported forward calls with no conversion, because neither can throw an
     * IOException.
     */
    override fun mark(readlimit:Int) {
        stream.mark(readlimit)
    }

    override fun markSupported(): Boolean {
        return stream.markSupported()
    }

    @Throws(IOException::class)
    override fun reset() {
        try {
            stream.reset()
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }
    @Throws(IOException::class)
    override fun close() {
        try {
            stream.close()
        }
        catch(ex:IOException) {
            throw toHttpException(connection, ex)
        }
    }
}
