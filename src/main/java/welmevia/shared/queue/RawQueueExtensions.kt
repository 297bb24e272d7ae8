/*
 * Wraps a RawQueue as a typed SQueue, taking the element class from the reified type parameter and
 * using a default transformer.
 */
package welmevia.shared.queue

import welmevia.shared.transform.TransformUtil
import welmevia.shared.transform.Transformer

inline fun <reified T : Any> RawQueue.toSQueue(transformer: Transformer = TransformUtil.TRANSFORMER): SQueue<T> {
    return SQueueFactory.wrapQueue(transformer, this, T::class.java)
}
