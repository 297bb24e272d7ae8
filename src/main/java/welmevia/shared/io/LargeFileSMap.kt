package welmevia.shared.io

import welmevia.shared.collection.SMap
import welmevia.shared.string.extensions.headTail
import welmevia.shared.transform.transformTo
import java.io.File
import java.io.FileWriter
import java.util.LinkedList

/**
 * S(mall)Map which is backed by a large disk file.
 * The file is stored as a Text file separated by line and (tab).
 * Each line separated by \n(newline) is considered one line.
 * Each line is split into  key and value pair separated by \t(tab).
 * When we want to read a key in this Map the whole file is scanned, and the last line with the key wins.
 * This is a very slow operation.
 * When we want to write a key we simply append this in the same key and value format into
 * the existing "database" file.
 * We do nothing fancy to make it faster.
 * This is also a very slow operation but creates no temporary files.
 */
class LargeFileSMap(val file: File) : SMap {
    val writer = FileWriter(file, true)

    override fun put(name: String?, value: Any?) {
        // Newline ends a record and tab splits key from value, so either one in a key would
        // corrupt the file. A line break in the value would also end the record early.
        if (name!!.contains("\n")) throw IllegalArgumentException("no newlines")
        if (name.contains("\t")) throw IllegalArgumentException("no tabs")
        val text = (value ?: "").toString()
        if (text.contains("\n") || text.contains("\r")) throw IllegalArgumentException("no newlines")
        // Locking the writer keeps concurrent puts from interleaving within a line. Flushing lets
        // the separate reader in findLine see the record at once.
        synchronized(writer) {
            writer.append(name + "\t" + text + "\n")
            writer.flush()
        }
    }

    override fun <T : Any?> get(name: String?, type: Class<T>?): T? = getRaw(name).transformTo(type!!)

    override fun getRaw(name: String?): Any? = findLine(name!!) { k, v -> if (k != null) v else null }

    override fun <T : Any> require(name: String?, type: Class<T>?): T = get(name, type)!!

    override fun hasKey(name: String?): Boolean = findLine(name!!) { k, _ -> k != null }

    /**
     * Full scan from the start on every call. Uses the last line whose key matches, so later puts
     * win; f gets (null, null) when no line matches.
     */
    fun <T> findLine(name: String, f: (String?, String?) -> T): T {
        file.bufferedReader().use {
            var found = false
            var value: String? = null
            while (true) {
                val line = it.readLine() ?: break
                val (k, v) = line.headTail("\t")
                if (k == name) {
                    found = true
                    value = v
                }
            }
            return if (found) f(name, value) else f(null, null)
        }
    }

    /**
     * One entry per distinct key, in order of first appearance in the file.
     */
    override fun getKeys(): Collection<String> = LinkedHashSet<String>().apply {
        file.forEachLine {
            val (key) = it.headTail("\t")
            if (key != null) add(key)
        }
    }

    /**
     * Based on byte length, so no lines have to be read.
     */
    override fun isEmpty(): Boolean = file.length() == 0L

    override fun size(): Int = keys.size
}
