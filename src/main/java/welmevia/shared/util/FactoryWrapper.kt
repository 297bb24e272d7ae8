/*
 * Delegates close, commit and rollback to the wrapped factory. Every getInstance call passes the
 * inner instance through wrapFn before returning it.
 */
package welmevia.shared.util

import welmevia.shared.di.DiTransientException

class FactoryWrapper<T>(
    val factory: Factory<T>,
    val wrapFn: (T) -> T
) : Factory<T> {

    @Throws(DiTransientException::class)
    override fun getInstance(): T = wrapFn(factory.instance)

    override fun close() = factory.close()

    @Throws(DiTransientException::class)
    override fun commit() = factory.commit()

    override fun rollback() = factory.rollback()
}
