/*
 * Builder that keeps nothing: appendShift always returns the item wrapped as a one-element array,
 * so isEmpty is always true.
 */
package welmevia.shared.aws.cloudsearch

class JsonArrayUnbuffered : JsonArrayBuilder {

    override fun appendShift(item: Any?): String? {
        return StringBuilder().append('[').append(item?.toString() ?: "").append(']').toString()
    }

    override fun isEmpty(): Boolean {
        return true
    }

    override fun clearAndGet(): String {
        return "[]"
    }

    override fun toString(): String {
        return "[]"
    }
}
