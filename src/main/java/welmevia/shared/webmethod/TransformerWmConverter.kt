/*
 * Converts input and output through a Transformer and the SNode model. JSON text is parsed and
 * wrapped by an SNodeBuilder, and request parameters are read through the transformer. Results are
 * transformed to an SNode, passed through handleRoot, then written as JSON with epoch dates.
 */
package welmevia.shared.webmethod

import welmevia.shared.collection.SMap
import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.serialization.Syntax
import welmevia.shared.servlet.HttpRequestParameterSMap
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Transformer
import javax.servlet.http.HttpServletRequest

open class TransformerWmConverter(val transformer: Transformer) : WmConverter {

    /**
     * EnhancingTransformConverter calls this to rebind the converter to its own transformer. The
     * base version always builds a plain TransformerWmConverter.
     */
    open fun copy(transformer: Transformer): TransformerWmConverter {
        return TransformerWmConverter(transformer)
    }

    @Throws(TransformException::class)
    override fun toSMap(input: String): SMap {
        val model = Syntax.JSON.deserialize(input)
        return SNodeBuilder(transformer).wrap(model)
    }

    override fun toSMap(request: HttpServletRequest): SMap {
        return HttpRequestParameterSMap(request).withTransformer(transformer)
    }

    @Throws(TransformException::class)
    open fun handleRoot(builder: SNodeBuilder, result: Any?, root: SNode): SNode {
        return root
    }

    @Throws(TransformException::class)
    override fun toOutput(result: Any?): String {
        // Throws NullPointerException if the transformer returns null for the result.
        var root = transformer.transformTo(result, SNode::class.java)!!
        root = handleRoot(SNodeBuilder(transformer), result, root)

        return Syntax.JSON_EPOCH_DATE.serialize(root.model) ?: ""
    }


}
