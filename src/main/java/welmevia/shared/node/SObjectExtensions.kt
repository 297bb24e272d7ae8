@file:JvmName("SObjectKt")

package welmevia.shared.node

import welmevia.shared.transform.TransformException

/**
 * Even null is wrapped in SObjectRaw, unlike SObjects.wrap, which returns SObject.NULL for null.
 */
fun Any?.asSObject() = SObjectRaw(this)

/**
 * Deserialize while inferring the destination type based on assignment context
 */
@Throws(TransformException::class)
inline fun <reified T: Any> SObject.deserialize(): T? = deserialize(T::class.java)

/**
 * Deserialize to type, inferred from the specified generic type
 * i.e `val name = obj.deserializeTo<MyName>()`
 */
@Throws(TransformException::class)
inline fun <reified T: Any> SObject.deserializeTo(): T? = this.deserialize(T::class.java)

/**
 * Deserialize the object to type [T] or throw exception
 * @throws NullPointerException if the value is null
 */
inline fun <reified T: Any> SObject.require(): T = this.deserialize(T::class.java)!!

/**
 * Deserialize the object to type inferred in context from the generic type parameter or throw exception
 * i.e `val name = obj.requireTo<MyName>()`
 * @throws NullPointerException if the value is null
 */
inline fun <reified T: Any> SObject.requireTo(): T = this.deserialize(T::class.java)!!
