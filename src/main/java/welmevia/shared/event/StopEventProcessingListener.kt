/*
 * Answers false to onEventBeforeHandled for every event and listener pair.
 */
package welmevia.shared.event

class StopEventProcessingListener: AbstractEventRouterListener() {
    override fun onEventBeforeHandled(event: Event, listener: EventListener) = false
}
