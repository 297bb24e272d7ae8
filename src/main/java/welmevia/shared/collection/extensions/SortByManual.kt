/*
 * A private function that returns its argument unchanged, null included.
 */
package welmevia.shared.collection.extensions

private object SortByManual: (Any?)->Any?{override fun invoke(it: Any?) = it}
