/*
 * Finds a command on a search path once and caches its location, then returns location followed by
 * the fixed args; throws IllegalStateException if not found.
 */
package welmevia.shared.imageman2

import welmevia.shared.util.FileUtil

class CmdLocator(private val searchPath: String, val cmd: String, vararg val args: String)
{
    var location: String? = null

    fun get(): Array<String>
    {
        val loc = location ?: FileUtil.findPathAt(searchPath, cmd)
        if (loc != null)
        {
            location = loc
            return listOf(loc, *args).toTypedArray()
        }
        else throw IllegalStateException("$cmd not found on $searchPath")
    }
}
