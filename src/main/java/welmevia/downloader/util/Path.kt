/*
 * Chains names to parents; Path("a").child("b") prints ":a:b", each name colon-prefixed.
 */
package welmevia.downloader.util

data class Path(val parent: Path?, val name : String){

    constructor(name: String) : this(null, name)

    fun child(name: String) = Path(this, name)

    override fun toString(): String = "${parent?.toString() ?: ""}:$name"
}
