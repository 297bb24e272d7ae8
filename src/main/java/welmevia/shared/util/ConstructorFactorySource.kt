/*
 * Reports the constructor's declaring class as its type and opens a new ConstructorFactory on each
 * call, ignoring usage.
 */
package welmevia.shared.util

import java.lang.reflect.Constructor

class ConstructorFactorySource<T>(val constructor: Constructor<T>) : FactorySource<T> {

    override fun getFactoryType(): Class<*> { return constructor.declaringClass }

    override fun open(usage: String?): Factory<T> { return ConstructorFactory(constructor) }
}
