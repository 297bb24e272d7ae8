/*
 * Lets a type expose its contents as a map keyed by name.
 */
package welmevia.shared.json

interface Dataable {
    fun toDataMap(): Map<String, Any?>
}
