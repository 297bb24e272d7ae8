/*
 * Stores string name/value pairs and converts them to and from text made of name:value entries
 * joined by '/'. add turns any key and value into strings with toString and rejects ':' or '/', so
 * the text form can be split back unambiguously. toString writes entries in the map's insertion
 * order, and fromString feeds each parsed entry back through add. A repeated name keeps only its
 * last value.
 */
package welmevia.shared.util

import welmevia.shared.transform.Value

@Value
class FlagSet {

    private val map = mutableMapOf<String, String>()

    fun add(name: Any, value: Any) {
        name.toString().let { k ->
            value.toString().let { v ->
                if (k.contains(':') || k.contains('/') || v.contains(':') || v.contains('/'))
                    throw IllegalArgumentException("SpecString may not contain elements with / or : characters")

                map[k] = v
            }
        }
    }

    operator fun get(name: String) = map[name]

    operator fun get(name: String, defaultValue: String) = map[name] ?: defaultValue

    fun has(name: String) = this[name] != null
    fun has(name: String, value: String) = this[name] == value

    fun names() = map.keys

    @Value
    override fun toString() = buildString {
        map.forEach {
            val name = it.key
            val value = it.value
            // The separator goes before every entry except the first, so a=1 then b=2 becomes
            // a:1/b:2.
            if (this.isNotEmpty()) append("/")
            append(name).append(":").append(value)
        }
    }

    companion object {

        @Value
        @JvmStatic
        fun fromString(str: String) = FlagSet().apply {
            // Empty segments are dropped, so an empty string gives an empty set. A segment without
            // ':' makes it[1] throw IndexOutOfBoundsException.
            str.split("/").filter { it.isNotEmpty() }.forEach {
                it.split(":")
                        .let { add(it[0], it[1]) }
            }
        }
    }
}
