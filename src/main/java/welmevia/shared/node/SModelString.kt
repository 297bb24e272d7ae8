/*
 * String node value shared on copy; JSON quotes the text after escaping it, or gives null for a
 * null string.
 */
package welmevia.shared.node

import welmevia.shared.string.extensions.escape

class SModelString(override val value: String?) : SModelValue() {
    override fun copy(): SModelString {
        return this
    }

    override val stringValue: String?
        get() = value

    override fun toJson(): String {
        return value?.let {
            "\"${it.escape("\"", '\\')}\""
        } ?: "null"
    }


}
