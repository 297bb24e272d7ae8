package welmevia.shared.collection

import java.util.LinkedList

class InterfaceMultiMap<V> {
   private val map = InterfaceMap<MutableList<V>>()
   private val lists = HashMap<Class<*>, MutableList<V>>()

   fun set(type: Class<*>, value: V) {
      put(type, value)
   }

   fun put(type: Class<*>, value: V) {
      // Keyed by the exact type, as map[type] would also find a superclass's list.
      val list = lists.getOrPut(type) { LinkedList<V>().also { map[type] = it } }
      list += value
   }

   /**
    * Returns an empty list when neither the type nor any superclass has an entry.
    */
   operator fun get(obj: Any) =
         map[obj]
                 ?: emptyList()
}
