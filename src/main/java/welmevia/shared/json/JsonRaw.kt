/*
 * Puts its text into the output unchanged; null or empty becomes an empty quoted string, while
 * toString turns only null into one.
 */
package welmevia.shared.json

class JsonRaw(val value: String?) : Jsonable {
    override fun serializeToJson(): String {
        return if (value == null || value == "") "\"\"" else value
    }

    override fun toString(): String {
        return value ?: "\"\""
    }
}
