/*
 * Pairs a Transform from a source type to SModel with a SerializerSyntax. A source object becomes
 * text by transforming and then serializing, and text becomes a source object by deserializing and
 * then transforming back.
 */
package welmevia.shared.serialization

import welmevia.shared.node.SModel
import welmevia.shared.transform.AbstractTransform
import welmevia.shared.transform.Transform
import welmevia.shared.transform.TransformException

class SyntaxedTransformWrapper<S> (val syntax: SerializerSyntax,
                                   val transform: Transform<S, SModel>) : AbstractTransform<S, String>(transform.sourceType, String::class.java) {
    @Throws(TransformException::class)
    override fun fromSource(instance: S?): String? {
        val param = transform.fromSource(instance)
        return syntax.serialize(param)
    }

    @Throws(TransformException::class)
    override fun toSource(value: String?): S? {
        val sParam = syntax.deserialize(value)
        return transform.toSource(sParam)
    }
}
