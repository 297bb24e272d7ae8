/*
 * A private predicate that returns true for every input, including null.
 */
package welmevia.shared.collection.extensions

private object RemoveAllToList: (Any?)->Boolean{override fun invoke(it: Any?) = true}
