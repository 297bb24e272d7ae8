/*
 * Each call wraps a fresh instance, made by the class's no-argument constructor, in an
 * InstanceFactory.
 */
package welmevia.shared.util

class SimpleFactorySet : FactorySet {
    override fun <T> getFactory(type: Class<T>): Factory<T> = InstanceFactory(type.newInstance())
}
