/*
 * Supplies an SMappingGroupTransform for the group's bean type and SModel, bound to whichever
 * Transformer asks this factory for one.
 */
package welmevia.shared.sstore

import welmevia.shared.kotlin.extensions.toJavaClass
import welmevia.shared.node.SModel
import welmevia.shared.transform.Transform
import welmevia.shared.transform.Transformer
import welmevia.shared.transform.TypedTransformFactory

/**
 * A transform factory which provides transformations between the group's bean
 * objects and [SModel] objects.
 */

class SMappingGroupTransformFactory(val group: SMappingGroup)
    : TypedTransformFactory<Any, SModel>(group.beanType.toJavaClass(), SModel::class.java) {


    override fun toTransformChecked(
            transformer: Transformer,
            sourceType: Class<Any>,
            resultType: Class<SModel>): Transform<*, *>?
    {
        // The sourceType and resultType arguments are not used, and each call returns a new
        // transform instance.
        return SMappingGroupTransform(group, transformer)
    }
}
