/*
 * Batches items and hands them to handler when the buffer reaches maxSize or on close; for
 * example, with maxSize 3 the buffer flushes on the third add.
 */
package welmevia.shared.collection

import java.io.Closeable

class BufferedCollector<E>(val maxSize : Int, val handler:(List<E>)->Unit = {}) : Closeable {

    private val buffer = ArrayBuffer<E>(maxSize)
    fun size() : Int = buffer.size

    fun addItem(item : E) {
        buffer.addTail(item)
        if (buffer.size >= maxSize) {
            flush()
        }
    }

    fun flush() {
        val items = buffer.removeAll()
        handler.invoke(items)
    }


    override fun close() {
        flush()
    }

}
