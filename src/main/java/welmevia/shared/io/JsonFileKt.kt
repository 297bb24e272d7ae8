/*
 * Fixes JSON as the serializer syntax that JsonFile and JsonFileStore share.
 */
@file:JvmName("JsonFileKt")

package welmevia.shared.io

import welmevia.shared.serialization.SerializerSyntax
import welmevia.shared.serialization.Syntax

val syntax: SerializerSyntax = Syntax.JSON
