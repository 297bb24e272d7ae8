/*
 * Functor that takes no arguments and yields a fixed value, possibly null, whose type is given
 * explicitly rather than read from the value.
 */
package welmevia.shared.functor

import welmevia.shared.reflect.Parameter

class ValueFunctor<T>(val value: T?, val type: Class<T>) : Functor<T> {

    override fun <A : Annotation> getAnnotation(annType: Class<A>): A? = null

    override fun getReturnType(): Class<T> = type

    override fun getArgTypes(): Array<Class<*>> = emptyArray()

    override fun getParameters(): Array<Parameter> = emptyArray()

    /**
     * Any arguments passed are ignored.
     */
    override fun invoke(vararg args: Any?): T? = value

}
