/*
 * Keeps a chain of EventTrace records during dispatch: each handled event pushes a trace onto the
 * current one, and completion records its result and pops back.
 */
package welmevia.shared.event

class ThreadTracingEventRouterListener : EventRouterListener {

    var current: EventTrace? = null
    private var allowEvents: Boolean = true

    override fun onEventBeforeHandled(event: Event, listener: EventListener): Boolean {
        // With no current trace, a fresh empty EventTrace becomes the root parent.
        current = EventTrace(current ?: EventTrace(), event, listener)
        return allowEvents
    }

    override fun onEventAfterHandled(event: Event, listener: EventListener, result: Any?): Any? {
        current?.result = result
        current = current?.parent
        return result
    }

}
