/*
 * Pairs a topic with a payload; toString joins them as topic:payloadDebugString.
 */
package welmevia.shared.event

import welmevia.shared.string.extensions.toDebugString
import welmevia.shared.transform.TransformFlag

@TransformFlag
class Event(val topic: String, val payload: Any){
    override fun toString(): String {
        return "$topic:${payload.toDebugString()}"
    }
}
