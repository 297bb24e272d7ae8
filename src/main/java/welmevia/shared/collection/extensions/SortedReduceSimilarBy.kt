/*
 * A private function mapping any value to its toString text, null becoming "null".
 */
package welmevia.shared.collection.extensions

private object SortedReduceSimilarBy: (Any?)->String{override fun invoke(it: Any?) = it.toString()}
