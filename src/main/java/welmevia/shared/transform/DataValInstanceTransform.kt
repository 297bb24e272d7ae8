/*
 * Maps one fixed instance to a string model holding its name, and back. toSource accepts either a
 * map model whose name matches or a string model equal to the name, and returns the held instance.
 */
package welmevia.shared.transform

import welmevia.shared.node.SModel
import welmevia.shared.node.SModelMap
import welmevia.shared.node.SModelString

/* ktlint-disable filename */
class DataValInstanceTransform<S : Any> (
    val name: String,
    val instance: S
) : Transform<S, SModel> {

    override fun toString() = "DataVal.Instance(${instance::class.java.simpleName})"
    override fun getSourceType() = instance::class.java as Class<S>
    override fun getResultType() = SModel::class.java
    override fun fromSource(instance: S?): SModel {
        if (instance == null) return SModel.NULL
        return SModelString(name)
    }

    override fun toSource(value: SModel?): S? {
        if (value == null || value.isNull) return null
        val foundName = if (value is SModelMap)
            value.name
        else value.stringValue
        // A name mismatch throws instead of returning null.
        if (foundName != name) throw TransformException(
                "Wrong Transform " +
                        "(data) '$foundName' != (this) '$name'"
            )
        return instance
    }
}
