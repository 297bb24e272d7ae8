/*
 * Creates instances through a no-argument reflective constructor call; commit, rollback and close
 * do nothing.
 */
package welmevia.shared.util

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class ConstructorFactory<T> (val constructor: Constructor<T>) : Factory<T> {

    override fun getInstance(): T {
        try {
            return constructor.newInstance()
        } catch (ex: InvocationTargetException) {
            // Rethrows the constructor's own exception in place of the reflection wrapper.
            throw ex.cause ?: ex
        }
    }

    override fun commit() {}
    override fun rollback() {}
    override fun close() {}
}
