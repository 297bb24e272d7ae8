/*
 * Packs items into a fixed-size byte buffer as a JSON array of UTF-8 text. Each append writes "["
 * or "," and then the item's bytes, advancing pos. The closing "]" is added only when the text is
 * read, so the two reserved bytes keep the result within maxBytes.
 */
package welmevia.shared.aws.cloudsearch

import java.nio.charset.Charset

class JsonArrayBuffer(val maxBytes: Int) : JsonArrayBuilder {

    val buffer: ByteArray = ByteArray(maxBytes)
    var pos: Int = 0

    /**
     * Returns null when the item fits; otherwise it returns the full array so far and restarts the
     * buffer with the item.
     */
    override fun appendShift(item: Any?): String? {
        return if (append(item)) null
        else {
            val str = clearAndGet()
            if (append(item)) str else throw RuntimeException("Unable to add item")
        }
    }

    fun append(item: Any?): Boolean {
        val str = item?.toString() ?: ""
        val bytes = str.toByteArray(Charset.forName("UTF-8"))
        // leave room for the separator and the closing bracket
        if (pos + bytes.size + 2 > maxBytes) return false
        if (pos == 0) pos = buffer.insert(pos, "[")
        else pos = buffer.insert(pos, ",")
        pos = buffer.insert(pos, bytes)
        return true
    }

    override fun clearAndGet(): String {
        val str = toString()
        pos = 0
        return str
    }

    override fun isEmpty(): Boolean {
        return pos == 0
    }

    override fun toString(): String {
        return if (isEmpty()) "[]"
        else StringBuilder().append(String(buffer, 0, pos, Charset.forName("UTF-8"))).append("]").toString()
    }
}
