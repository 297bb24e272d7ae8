/*
 * Adapts an SMappingGroup into a two-way transform between its bean type and SModel, building a
 * fresh SNodeBuilder over the given Transformer on each call and letting the group convert.
 */
package welmevia.shared.sstore

import welmevia.shared.collection.SMap
import welmevia.shared.kotlin.extensions.toJavaClass
import welmevia.shared.node.SModel
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.transform.AbstractTransform
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Transformer

class SMappingGroupTransform(
        val group: SMappingGroup,
        val transformer: Transformer)
    : AbstractTransform<Any, SModel>(group.beanType.toJavaClass(), SModel::class.java) {

    @Throws(TransformException::class)
    override fun fromSource(instance: Any?): SModel? {
        // A null serialize result throws NullPointerException, and a model that is not an SModel
        // throws ClassCastException.
        return group.serialize(SNodeBuilder(transformer), instance)!!.model as SModel
    }

    @Throws(TransformException::class)
    override fun toSource(value: SModel?): Any? {
        // The wrapped value must be an SMap, or this cast throws ClassCastException.
        return group.deserialize(transformer, SNodeBuilder(transformer).wrap(value) as SMap, group.beanType.toJavaClass())
    }
}
