package welmevia.shared.node

/**
 * An SOBject that is, typically already in the same runtime as the default codebase,
 * where no specialized transform is needed to be able to represent the object.
 * I.e Boxed data values, strings, kotlin types
 * When an SObjectRaw is deserialized, it will always be a NOOP type coercion, and
 * null will be returned if the types are not compatible
 */
class SObjectRaw(val inner: Any?) : SObject {
    override fun <T> deserialize(type: Class<T>): T? {
        // isInstance is false for null, so a null inner yields null for every type. Primitive
        // class tokens never match boxed values.
        if (type.isInstance(inner)) {
            return type.cast(inner)
        }
        return null
    }

    override fun raw(): Any? = inner

    override val isNull: Boolean
        get() = inner == null
}
