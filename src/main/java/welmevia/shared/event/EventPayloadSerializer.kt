/*
 * Converts event payloads to strings and back; either direction may throw.
 */
package welmevia.shared.event

interface EventPayloadSerializer {
    @Throws(Exception::class)
    fun serialize(payload: Any): String?

    @Throws(Exception::class)
    fun deserialize(data: String): Any
}
