/*
 * Maps classes to values, taking an object's class or a Class passed directly, then walking up the
 * superclass chain until a registered entry is found.
 */
package welmevia.shared.collection

import java.util.HashMap

class InterfaceMap<V> {
   private val typeToValue = HashMap<Class<*>, V>(10)

   operator fun set(type: Class<*>, value: V) {
      put(type, value)
   }

   fun put(type: Class<*>, value: V) {
      typeToValue[type] = value
   }

   operator fun get(obj: Any): V? = getByClass(obj)

   private fun getByClass(obj: Any): V? {
      return when {
         obj is Class<*> -> byClass(obj)
         else -> byClass(obj.javaClass)
      }
   }

   private tailrec fun byClass(type: Class<*>): V? {
      val o = typeToValue[type]
      if (o == null) {
         // Interfaces are never consulted, and the walk ends with null after Object, whose
         // superclass is null.
         val superclass = type.superclass
         return superclass?.let {
            byClass(it)
         }
      }
      return o
   }
}
