/*
 * Hands out a Factory for any requested type by opening a new DiFactorySource over the shared
 * adaptor store with this set's usage.
 */
package welmevia.shared.di

import welmevia.shared.util.Factory
import welmevia.shared.util.FactorySet

class DiFactorySet(val store: DiAdaptorStore, val usage: String) : FactorySet {
    override fun <T> getFactory(type: Class<T>): Factory<T> {
        val keyTuple = DiKeyTuple(null, type)
        val factory = DiFactorySource<T>(store, keyTuple)
        return factory.open(usage)
    }
}
