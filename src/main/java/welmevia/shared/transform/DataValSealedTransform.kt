/*
 * Routes a sealed type to per-subtype transforms: encoding picks one by the instance's exact
 * runtime class, and decoding picks one by the name in the model. A non-map model is wrapped into
 * a map named by its string value. An unknown class or name, or a null result, throws
 * TransformException.
 */
package welmevia.shared.transform

import welmevia.shared.node.SModel
import welmevia.shared.node.SModelMap

class DataValSealedTransform<S : Any> (
    val type: Class<S>,
    val transformByName: Map<String, Transform<S, SModel>>
) : Transform<S, SModel> {
    /**
     * This lookup matches the exact class, so a subclass of a registered source type finds no
     * entry; if two transforms share a source type, the last one wins.
     */
    val transformByType = transformByName.values.associateBy { it.sourceType }

    override fun toString() = "DataVal.Sealed(${type.simpleName})"
    override fun getSourceType() = type
    override fun getResultType() = SModel::class.java
    override fun fromSource(instance: S?): SModel {
        if (instance == null) return SModel.NULL
        val transform: Transform<S, SModel>? = transformByType[instance::class.java]
        if (transform != null) {
            transform.fromSource(instance)?.apply {
                return this
            }
        }
        throw TransformException("Unknown Type(${instance::class.java.simpleName})")
    }

    override fun toSource(value: SModel?): S? {
        if (value == null || value.isNull) return null
        val data: SModelMap = if (value is SModelMap) value
        else SModelMap().apply { this.name = value.stringValue }
        val name: String? = data.name
        transformByName[name]?.apply {
            toSource(data)?.apply {
                return this
            }
        }
        throw TransformException("<${type.simpleName}> Unknown key '$name'")
    }
}
