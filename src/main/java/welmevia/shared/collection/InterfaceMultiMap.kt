package welmevia.shared.collection

import java.util.LinkedList

class InterfaceMultiMap<V> {
   private val map = InterfaceMap<MutableList<V>>()

   fun set(type: Class<*>, value: V) {
      put(type, value)
   }

   fun put(type: Class<*>, value: V) {
      if (map[type] == null) {
         val list = LinkedList<V>()
         map[type] = list
         list += value
      }
   }

   /**
    * Returns an empty list when neither the type nor any superclass has an entry.
    */
   operator fun get(obj: Any) =
         map[obj]
                 ?: emptyList()
}
