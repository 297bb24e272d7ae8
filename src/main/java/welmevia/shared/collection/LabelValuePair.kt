/*
 * Holds a label and a value and exposes them to Dataable as a map with the keys "label" and
 * "value".
 */
package welmevia.shared.collection

import welmevia.shared.json.Dataable

class LabelValuePair<T>(label: String, value: T) : Dataable {
    val data = Pair(label, value)
    val label: String = data.first
    val value = data.second

    override fun toDataMap(): Map<String, Any> = mapOf(
            "label" to label,
            "value" to value as Any
    )

}
