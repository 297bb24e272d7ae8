package welmevia.shared.node

import welmevia.shared.transform.TransformException
import welmevia.shared.util.NullableValue

/**
 * Runtime value generic value as an object wrapper
 * an SObject may be of any type. The object will need to be handled
 * and understood by the code meant to do so.
 */
interface SObject : NullableValue {
    /**
     * Attempt to deserialize the object. This can mean different things
     * depending on the object type.
     *
     * If the object is not of the type expected, it will return null
     */
    @Throws(TransformException::class)
    fun <T> deserialize(type: Class<T>): T?

    /**
     * Get the underlying raw object, with no type coercion
     */
    fun raw(): Any?

    override val isNull: Boolean

    /**
     * Shared null object: deserialize returns null for every requested type, and isNull is always
     * true.
     */
    object NULL : SObject {
        override fun <T> deserialize(type: Class<T>): T? = null
        /**
         * There is no underlying object, so raw is null.
         */
        override fun raw() = null
        override val isNull get() = true
    }
}
