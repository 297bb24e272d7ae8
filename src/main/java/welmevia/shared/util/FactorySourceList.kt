package welmevia.shared.util

import java.util.LinkedList

class FactorySourceList<T> {
    val sources: LinkedList<FactorySource<T>> = LinkedList()

    /**
     * Null sources are ignored. Returns this for chaining.
     */
    fun add(source: FactorySource<T>?): FactorySourceList<T> = this.also { source?.run { sources.add(source) } }

    /**
     * A plain item is wrapped in an InstanceFactory.
     */
    fun add(item: T?): FactorySourceList<T> = this.also { item?.run { add(InstanceFactory(this)) } }

    fun open(
        usage: String,
        handler: (T) -> Any?
    ): FactoryList<T> {
        // All sources are opened before any handler runs. If a lookup or handler throws, all of
        // them are closed again.
        val factories = sources.map { it.open(usage) }
        val results = try {
            factories.map { handler(it.instance) }
        } catch (ex: Throwable) {
            FactoryList(factories).close()
            throw ex
        }
        return FactoryList(factories, results)
    }

    /**
     * Opens, runs the handler on each instance, then closes everything.
     */
    fun forEach(
        usage: String,
        handler: (T) -> Any?
    ) = open(usage, handler).close()
}
