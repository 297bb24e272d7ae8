/*
 * Adds a get on SNodeMap that takes a key and a type and passes both on to get.
 */
package welmevia.shared.task

import welmevia.shared.node.SNodeMap
import welmevia.shared.transform.TransformException

@Throws(TransformException::class)
fun <T> SNodeMap.get(key:String, type: Class<T>):T{
    return get(key,type)
}
