/*
 * Hands out factory sources that wrap instances kept in a concurrent map keyed by the requested
 * class.
 */
package welmevia.shared.util

import welmevia.shared.collection.extensions.putToValue

import java.util.concurrent.ConcurrentHashMap

class SingletonFactorySourceSet() : FactorySourceSet {
    val instanceMap = ConcurrentHashMap<Class<*>, Any>(10)

    @Suppress("UNCHECKED_CAST")
    override fun <T> getFactorySource(type: Class<T>): FactorySource<T> {
        // newInstance runs on every call before putToValue, so each class needs an accessible
        // no-argument constructor.
        return InstanceFactory(instanceMap.putToValue(type, type.newInstance())) as FactorySource<T>;
    }
}
