package welmevia.shared.util

import java.lang.reflect.Constructor

class ConstructorFactory<T> (val constructor: Constructor<T>) : Factory<T> {

    /**
     * Uses the no-argument form, building a new instance on every call.
     */
    override fun getInstance(): T {
        try {
            return constructor.newInstance()
        } catch (ex: InstantiationException) {
            throw ex.cause!!
        }
    }

    /**
     * Nothing is held between calls, so these have nothing to do.
     */
    override fun commit() {}
    override fun rollback() {}
    override fun close() {}
}
