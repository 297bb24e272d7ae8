/*
 * Anything extending this interface reports isNull as true by default.
 */
package welmevia.shared.util

interface NullValue : NullableValue {
    override val isNull get() = true
}
