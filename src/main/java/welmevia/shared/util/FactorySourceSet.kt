/*
 * Looks up a nullable FactorySource for a requested class.
 */
package welmevia.shared.util

interface FactorySourceSet {
    fun <T> getFactorySource(type: Class<T>): FactorySource<T>?
}
