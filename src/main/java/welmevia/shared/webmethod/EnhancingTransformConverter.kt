/*
 * Wraps a TransformerWmConverter so that subclasses can add their own per-type serializers for
 * output. The constructor chains a new MutableTransformSet to the base transformer's next set and
 * puts it behind a new TransformLocator with a concurrent cache. It then copies the base converter
 * onto that locator, and toOutput delegates to the copy. The base transformer must be a
 * TransformLocator, or the cast throws during construction.
 */
package welmevia.shared.webmethod

import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.serialization.PartialSerializerAdaptor
import welmevia.shared.transform.ConcurrentMapTransformCache
import welmevia.shared.transform.MutableTransformSet
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.TransformLocator

abstract class EnhancingTransformConverter(base: TransformerWmConverter) : WmOutputConverter {

    val transformSet = MutableTransformSet("WmEnhancing", (base.transformer as TransformLocator).next)
    val transformer = TransformLocator(ConcurrentMapTransformCache(), transformSet)
    val converter = base.copy(transformer)

    // Registers a serializer that fills a fresh SNodeMap for instances of the given type
    fun <T : Any> forTypeToSNode(type: Class<T>, converter: (to: SNodeMap, from: T) -> Unit) {
        transformSet.register(object : PartialSerializerAdaptor<T>(type) {
            override fun serialize(builder: SNodeBuilder, instance: T): SNode {
                val data = builder.newMap()
                // converter here is the lambda parameter, which hides the converter property.
                converter(data, instance)
                return data
            }
        })
    }

    @Throws(TransformException::class)
    override fun toOutput(result: Any?): String {
        return converter.toOutput(result)
    }

}
