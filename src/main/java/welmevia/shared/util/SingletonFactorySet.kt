/*
 * Hands out factories backed by instances kept in a concurrent map keyed by class.
 */
package welmevia.shared.util

import welmevia.shared.collection.extensions.putToValue

import java.util.concurrent.ConcurrentHashMap

class SingletonFactorySet : FactorySet {
    val instanceMap = ConcurrentHashMap<Class<*>, Any>(10)

    /**
     * type.newInstance() runs on every call, before putToValue determines the value it returns.
     */
    override fun <T> getFactory(type: Class<T>): Factory<T> = InstanceFactory(instanceMap.putToValue(type, type.newInstance()) as T)
}
