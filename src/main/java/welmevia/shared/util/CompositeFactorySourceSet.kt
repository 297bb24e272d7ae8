/*
 * Chains FactorySourceSet instances and answers a type lookup from the first source, in
 * registration order, that returns a factory source, or null if none does.
 */
package welmevia.shared.util

import java.util.ArrayList

class CompositeFactorySourceSet(): FactorySourceSet {

    private val sources = ArrayList<FactorySourceSet>()

    fun withSource(source : FactorySourceSet): CompositeFactorySourceSet {
        sources.add(source)
        return this
    }

    /**
     * Like withSource, but returns the result of add instead of this.
     */
    fun registerSource(source : FactorySourceSet): Boolean { return sources.add(source) }

    override fun <T> getFactorySource(type: Class<T>): FactorySource<T>? {
        for (source in sources) {
            val factory = source.getFactorySource(type)
            if (factory != null) { return factory }
        }

        return null
    }
}
