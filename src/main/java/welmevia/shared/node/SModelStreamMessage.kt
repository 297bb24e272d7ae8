/*
 * Holds an input stream message as a node value; copying always throws, and JSON is its toString
 * wrapped in quotes.
 */
package welmevia.shared.node

import welmevia.shared.io.InputStreamMessage

class SModelStreamMessage(override val value: InputStreamMessage) : SModelValue() {
    override fun copy(): SModelStreamMessage {
        throw IllegalArgumentException("Cannot copy Stream")
    }

    override val stringValue: String
        get() = value.toString()

    override fun toJson(): String {
        return "\"" + stringValue + "\""
    }

}
