/*
 * Pairs a raw queue with a transformer, so that typed SQueue views can be made later for any
 * element type.
 */
package welmevia.shared.queue

import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.transform.Transformer
import welmevia.shared.util.FatalException

class SQueueTemplate(val queue: RawQueue, val transformer: Transformer) {

    /**
     * Shows the underlying queue's own string form.
     */
    override fun toString(): String {
        return queue.toString()
    }

    fun <T> toSQueue(type: Class<T>): SQueue<T> {
        // Each call looks up the transform again, trying a registered String transform first and
        // JSON second, and throws FatalException when both fail.
        var transform = this.transformer.findTransform(type, String::class.java)
        if(transform != null) {
            return SQueue(queue, transform)
        } else {
            // fall back to JSON serialization
            transform = Serializer(transformer).getTransform(Syntax.JSON, type)
            if(transform != null) {
                return SQueue(queue, transform)
            } else {
                throw FatalException("Transformer not found for ${type.simpleName}")
            }
        }
    }

}
