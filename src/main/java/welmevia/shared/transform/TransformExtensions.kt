/*
 * Kotlin extension wrappers forward conversions to TransformUtil.transformTo, SNode.deserialize or
 * Transformer.transformTo, with the target Class supplied by a reified type parameter. The
 * variants differ only in how a null result is handled: plain forms pass it through, requiredTo
 * and requireAs fail on it, and defValue forms replace it.
 */
package welmevia.shared.transform

import welmevia.shared.node.SNode

@Throws(TransformException::class)
public fun <T> Any?.transformTo(type: Class<T>): T? = TransformUtil.transformTo(this, type)
@Throws(TransformException::class)
public inline fun <reified T> Collection<*>.transformSetTo(): List<T> = TransformUtil.transformTo(this, T::class.java)
@Throws(TransformException::class)
public inline fun <reified T> Array<out Any?>.transformSetTo(): List<T> {
    // The array is viewed as a list so that the Collection overload of TransformUtil handles it.
    val collection: Collection<Any?> = asList()
    return TransformUtil.transformTo(collection, T::class.java)
}
@Throws(TransformException::class)
public inline fun <reified T> Any?.transformTo(): T = TransformUtil.transformTo(this, T::class.java)
@Throws(TransformException::class)
public inline fun <reified T> Any?.requiredTo(): T = TransformUtil.transformTo(this, T::class.java)!!

@Throws(TransformException::class)
public fun <T : Any> Any?.transformTo(defValue: T): T = TransformUtil.transformTo(this, defValue.javaClass) ?: defValue


public fun <T: Any> Any?.transformToSafe(defValue: T): T = TransformUtil.transformToSafe(this, defValue.javaClass) ?: defValue

@Throws(TransformException::class)
public inline fun <T : Any> SNode.cast(def: T): T = deserialize(def)
@Throws(TransformException::class)
public inline fun <reified T> SNode.cast(): T = deserialize(T::class.java) as T

@Throws(TransformException::class)
public inline fun <reified T> Transformer.transformAs(data: Any): T =
    transformTo(data, T::class.java) as T
@Throws(TransformException::class)
public inline fun <reified T> Transformer.requireAs(data: Any): T =
    transformTo(data, T::class.java)!!
