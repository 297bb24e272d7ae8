/*
 * Shared null value: copy returns the same instance, both value getters give null, and JSON is the
 * literal null.
 */
package welmevia.shared.node

object SModelNull: SModelValue() {
    override fun copy(): SModelNull {
        return this
    }

    override val value: Any?
        get() = null
    override val stringValue: String?
        get() = null

    override fun toJson(): String {
        return "null"
    }

}
