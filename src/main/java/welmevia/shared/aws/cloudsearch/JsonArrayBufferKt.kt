/*
 * Writes bytes into a byte array in order from a given index and returns the index just past them.
 */
@file:JvmName("JsonArrayBufferKt")

package welmevia.shared.aws.cloudsearch

import java.nio.charset.Charset

fun ByteArray.insert(at: Int, str: String, encoding: String = "UTF-8"): Int {
    val bytes = str.toByteArray(charset = Charset.forName(encoding))
    return insert(at, bytes)
}

fun ByteArray.insert(at: Int, bytes: ByteArray): Int {
    var pos = at
    for (b in bytes) {
        this[pos++] = b
    }
    return pos
}
