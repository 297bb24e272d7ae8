/*
 * Vetoes handling of any event whose topic is among the given topics, and passes results through
 * unchanged.
 */
package welmevia.shared.event

class TopicBlocker(vararg val topics: String) : EventRouterListener {
    override fun onEventBeforeHandled(event: Event, listener: EventListener): Boolean {
        return !topics.contains(event.topic)
    }

    override fun onEventAfterHandled(event: Event, listener: EventListener, result: Any?): Any? = result

}
