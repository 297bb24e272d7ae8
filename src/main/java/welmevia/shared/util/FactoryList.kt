/*
 * Pairs each factory's instance with the result at the same index, passing null past the end of
 * results; close closes every factory.
 */
package welmevia.shared.util

class FactoryList<T>(
    val factories: List<Factory<T>>,
    val results: List<Any?> = emptyList()
) : Closable {

    fun forEach(onItem: (T, Any?) -> Any?): List<Any?> {
        return factories.mapIndexed { i, factory -> onItem(factory.instance, results.getOrNull(i)) }
    }

    override fun close() = factories.forEach { it.close() }
}
