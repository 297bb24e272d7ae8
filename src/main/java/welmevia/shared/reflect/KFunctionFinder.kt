/*
 * Declares filter methods (by parameter count, parameter types, annotation) and lookups returning
 * lists of KFunction for constructors, static functions and methods.
 */
package welmevia.shared.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KFunction

class KFunctionFinder {
    fun whereParamCount(count: Int) {
    }

    fun whereParameters(vararg types: KClass<*>) {
    }

    fun whereAnnotated() {
    }

    fun constructorAll(): List<KFunction<*>> {
        TODO()
    }

    fun staticAll(): List<KFunction<*>> {
        TODO()
    }

    fun methodAll(): List<KFunction<*>> {
        TODO()
    }
}
