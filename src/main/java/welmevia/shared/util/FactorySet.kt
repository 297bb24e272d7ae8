/*
 * Looks up a Factory for a requested class, and the lookup can throw.
 */
package welmevia.shared.util

interface FactorySet {
    @Throws(Exception::class)
    fun <T> getFactory(type: Class<T>): Factory<T>
}
