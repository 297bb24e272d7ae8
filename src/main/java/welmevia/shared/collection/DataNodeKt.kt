/*
 * Reified shortcuts that pass the type argument's class to DataNode.require and DataNode.unwrap.
 */
@file:JvmName("DataNodeKt")

package welmevia.shared.collection

import welmevia.shared.transform.TransformException

@Throws(TransformException::class)
inline fun <reified T: Any> DataNode.require() = require(T::class.java)

@Throws(TransformException::class)
inline fun <reified T: Any> DataNode.unwrap() = unwrap(T::class.java)
