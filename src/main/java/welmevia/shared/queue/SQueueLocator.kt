/*
 * Resolves the element transform once, in from, and reuses it for every queue looked up by key.
 * from tries a transform registered from the element type to String, falls back to a JSON
 * transform from Serializer, and throws FatalException if neither is found, so a bad element type
 * fails at setup rather than on first use.
 */
package welmevia.shared.queue

import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.transform.Transform
import welmevia.shared.transform.Transformer
import welmevia.shared.util.FatalException

class SQueueLocator<T>(val transform: Transform<T, String>, val rawQueueLocator: RawQueueLocator) {

    fun lookupQueue(key: String): SQueue<T> {
        // Each call fetches the RawQueue again from the locator and wraps it with the shared
        // transform, and no SQueue is cached here.
        val queue = rawQueueLocator.getQueue(key)
        return SQueue(queue, transform)
    }

    companion object {

        fun <T> from(queueLocator: RawQueueLocator, transformLocator: Transformer, elementType: Class<T>): SQueueLocator<T> {
            var transform = transformLocator.findTransform(elementType, String::class.java)
            if (transform != null) {
                return SQueueLocator(transform, queueLocator)
            } else {
                // fall back to JSON serialization
                transform = Serializer(transformLocator).getTransform(Syntax.JSON, elementType)
                if (transform != null) {
                    return SQueueLocator(transform, queueLocator)
                }
            }
            throw FatalException("Transformer not found for ${elementType.simpleName}")
        }

    }

}
