/*
 * Contract for collecting items into JSON array strings, possibly in batches.
 */
package welmevia.shared.aws.cloudsearch

interface JsonArrayBuilder {
    fun appendShift(item: Any?): String?
    fun isEmpty(): Boolean
    fun clearAndGet(): String
}
