/*
 * Offers a DiFactorySource for a type only when the DI store has an adaptor for it, and otherwise
 * returns null.
 */
package welmevia.shared.di

import welmevia.shared.collection.KeyTuple
import welmevia.shared.util.FactorySource
import welmevia.shared.util.FactorySourceSet

class DiFactorySourceSet(val store: DiAdaptorStore, val usage: String) : FactorySourceSet {
    override fun <T> getFactorySource(type: Class<T>): FactorySource<T>? {
        val t = KeyTuple.from(type)

        // Test if Di has any adaptors for it
        val hasAdaptors = DiSession.newSession(store, usage).use {
            // The check runs in a throwaway session, which use closes even if the lookup throws.
            it.hasAdaptor(t)
        }

        if(hasAdaptors) {
            return DiFactorySource<T>(store, DiKeyTuple.from(t))
        }else{
            return null
        }
    }
}
