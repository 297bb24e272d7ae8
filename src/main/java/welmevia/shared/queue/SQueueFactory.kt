/*
 * Builds typed SQueue wrappers over raw queues, choosing a Transform between the element type and
 * String. lookupQueue fetches a RawQueue by key and hands it to wrapQueue, which first asks the
 * transformer for a registered transform and otherwise falls back to a JSON transform from
 * Serializer.
 */
package welmevia.shared.queue

import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.transform.Transform
import welmevia.shared.transform.TransformLocator
import welmevia.shared.transform.Transformer
import welmevia.shared.util.FatalException

class SQueueFactory(val transformLocator: TransformLocator, val rawQueueLocator: RawQueueLocator) {

    fun <T : Any> lookupQueue(key: String, elementType: Class<T>): SQueue<T> {
        val rawQueue = rawQueueLocator.getQueue(key)
        // This cast needs transformLocator to also implement Transformer; if it does not, it
        // throws ClassCastException.
        return wrapQueue(this.transformLocator as Transformer, rawQueue, elementType)
    }

    companion object {

        fun <T : Any> wrapQueue(transformer: Transformer, queue: RawQueue, type: Class<T>): SQueue<T> {

            var transform: Transform<T, String>? = transformer.findTransform(type, String::class.java)

            if (transform == null) {
                // try JSON
                transform = Serializer(transformer).getTransform(Syntax.JSON, type)
            }

            // If neither a registered nor a JSON transform exists, the type cannot be queued and
            // creation fails with FatalException.
            return if (transform != null) {
                SQueue(queue, transform)
            } else throw FatalException("Transformer not found for ${type.simpleName}")

        }

    }

}
