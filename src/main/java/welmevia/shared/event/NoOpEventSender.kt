/*
 * Instantiable wrapper that delegates every send to EventSender.NULL, which ignores it.
 */
package welmevia.shared.event

class NoOpEventSender: EventSender by EventSender.NULL
