/*
 * Declares a tree node reached by string key or integer position, with typed unwrapping of its
 * value. The type tests default to a plain non-null node that is neither a value, a map nor a
 * list.
 */
package welmevia.shared.collection

import welmevia.shared.transform.TransformException

interface DataNode {
   fun first(): DataNode

   fun path(keys: List<String>): DataNode {
      // Each key steps one level down from the node reached so far, and an empty list returns this
      // node.
      return keys.fold(this) { acc, next -> acc[next] }
   }

   operator fun get(key: String): DataNode
   operator fun get(pos: Int): DataNode
   operator fun set(key: String, value: Any?): DataNode
   operator fun set(pos: Int, value: Any?): DataNode

   infix fun add(value: Any?): DataNode

   /**
    * Turns a null unwrap into NullPointerException; unwrap(def) instead falls back to def and
    * looks up by def's runtime class.
    */
   @Throws(TransformException::class)
   fun <T : Any> require(type: Class<T>): T =
      unwrap(type) ?: throw NullPointerException()

   @Throws(TransformException::class)
   fun <T : Any> unwrap(type: Class<T>): T?

   @Throws(TransformException::class)
   fun <T : Any> unwrap(def: T) =
      unwrap(def.javaClass) ?: def

   fun raw(): Any?

   fun isNull() = false
   fun isNotNull() = !isNull()
   fun isNotEmpty() = !isEmpty()
   fun isValue() = false
   fun isMap() = false
   fun isList() = false

   fun isEmpty(): Boolean
   fun size(): Int

   fun keys(): Set<String>
   fun entries(): List<DataNodeEntry>

   fun list(): List<DataNode>
}
