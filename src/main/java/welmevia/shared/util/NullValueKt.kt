/*
 * Gives every NullableValue an isNotNull property that negates isNull.
 */
@file:JvmName("NullValueKt")

package welmevia.shared.util

val NullableValue.isNotNull: Boolean
    get() = !isNull
