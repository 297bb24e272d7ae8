/*
 * Sends payloads to topics; NULL discards everything and returns an empty list.
 */
package welmevia.shared.event

interface EventSender {
    fun sendEvent(topic: String, payload: Any?): List<Any>

    object NULL: EventSender {
        override fun sendEvent(topic: String, payload: Any?) = emptyList<Any>()
    }
}
