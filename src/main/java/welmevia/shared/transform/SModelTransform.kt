/*
 * Base for transforms between one fixed class and SModel that keeps null handling in one place.
 * fromSource maps null to SModel.NULL, and toSource maps null or a null-flagged model to null. As
 * a result, subclasses' serialize and deserialize only receive non-null input.
 */
package welmevia.shared.transform

import welmevia.shared.node.SModel

abstract class SModelTransform<T>(val type: Class<T>) : Transform<T, SModel> {
    override fun getSourceType(): Class<T> {
        return type
    }

    override fun getResultType(): Class<SModel> {
        return SModel::class.java
    }

    @Throws(TransformException::class)
    override fun fromSource(instance: T?): SModel {
        return if(instance == null) SModel.NULL else serialize(instance)
    }

    @Throws(TransformException::class)
    abstract fun serialize(instance: T): SModel

    @Throws(TransformException::class)
    override fun toSource(value: SModel?): T? {
        return if(value == null || value.isNull) null else deserialize(value)
    }

    @Throws(TransformException::class)
    abstract fun deserialize(value: SModel): T
}
