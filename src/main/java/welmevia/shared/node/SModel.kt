/*
 * Defines the sealed base for dynamic values that convert to native ones: subclasses supply the
 * raw form, JSON text and string value, and toString renders JSON. cast runs the raw value through
 * TransformUtil and turns a TransformException into a ClassCastException; castSafe turns that into
 * null.
 */
package welmevia.shared.node

import welmevia.shared.transform.TransformException
import welmevia.shared.transform.TransformUtil
import welmevia.shared.transform.ValueNull
import welmevia.shared.util.NullableValue
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Dynamic values to and from native values
 */
@ValueNull
sealed class SModel : NullableValue {

    val str: String?
        get() = stringValue

    abstract override val isNull: Boolean

    abstract val size: Int

    abstract val items: Collection<SModel>

    abstract operator fun get(key: String): SModel

    abstract fun toRaw(): Any?

    override fun toString() = toJson()

    abstract fun toJson(): String

    abstract val stringValue: String?

    abstract fun isEmpty(): Boolean

    abstract fun copy(): SModel

    abstract fun isValue(): Boolean

    abstract fun isContainer(): Boolean

    @Throws(ClassCastException::class)
    open fun <T> cast(type: Class<T>?): T {
        val raw = toRaw()
        return try {
            TransformUtil.transformTo(raw, type)
        } catch (e: TransformException) {
            throw ClassCastException(e.message)
        }
    }

    open fun <T> castSafe(type: Class<T>?): T? = try {
        cast(type)
    } catch (ex: ClassCastException) {
        null
    }

    /**
     * The first item that fails to cast throws ClassCastException, so no partial list is returned.
     */
    fun <T> castList(type: Class<T>): List<T> =
        items.mapTo(ArrayList(size)) { it.cast(type) }

    companion object {

        @JvmField
        @ValueNull
        val NULL = SModelNull

        /**
         * A null reference and a model whose isNull is true count alike.
         */
        @JvmStatic
        fun isNull(model: SModel?): Boolean {
            return model == null || model.isNull
        }
    }

}
