/*
 * Collects closables under a usage label and closes them together; adding after close only logs a
 * warning, and the item is still kept.
 */
package welmevia.shared.imageman2

import welmevia.shared.collection.extensions.removeAllToList
import welmevia.shared.util.Closable
import org.apache.log4j.Logger

class Closables(val usage: String) : Closable
{
    private val log = Logger.getLogger(Closables::class.java)

    private val closables = mutableListOf<Closable>()
    private var closed = false

    fun add(closable: Closable)
    {
        if (closed) log.warn("$usage already closed")
        closables += closable
    }

    override fun close()
    {
        closables.removeAllToList().forEach { it.close() }
        // Set only after every close returns, so a throwing close leaves closed false.
        closed = true
    }
}
