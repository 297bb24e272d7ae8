package welmevia.shared.node

import welmevia.shared.transform.Transform
import welmevia.shared.transform.TransformException

object SObjects {

    /**
     * Deserialize an SObject to an SNode. For more advanced transforms
     * @param sObj The object to deserialize
     * @param transform The Transform function to resolve a raw object to Node
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    @Throws(TransformException::class)
    fun toNode(sObj: SObject, transform: Transform<Any?, SNode>): SNode {
        // A node is already in target form and bypasses the transform; any other object has its
        // raw value converted.
        return when (sObj) {
            is SNode -> sObj
            else -> transform.fromSource(sObj.raw())
        }
    }

    /**
     * Wrap a value in an SObject. Typically, this maps inner directly as an SObjectRaw.
     * If the value is an SObject already, it will be returned as-is
     */
    @JvmStatic
    fun wrap(item: Any?): SObject {
        return when (item) {
            // Null maps to the shared NULL instance rather than a new SObjectRaw(null).
            null -> SObject.NULL
            is SObject -> item
            else -> SObjectRaw(item)
        }
    }
}
