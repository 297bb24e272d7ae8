/*
 * Lets an object report through isNull whether it represents no value.
 */
package welmevia.shared.util

interface NullableValue {
    val isNull: Boolean
}
