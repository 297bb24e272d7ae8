/*
 * Adapts a Kotlin reflective callable to Functor, taking annotations and return and argument types
 * from its metadata, with types erased to JVM classes; invoke passes arguments positionally to
 * KCallable.call.
 */
package welmevia.shared.functor

import welmevia.shared.reflect.Parameter
import kotlin.reflect.KCallable
import kotlin.reflect.jvm.jvmErasure

class KFunctor<T>(callable: KCallable<out T>) : Functor<T> {

    val callable: KCallable<T>

    init {
        this.callable = callable
    }

    override fun <A : Annotation> getAnnotation(annType: Class<A>): A? {
        return callable.annotations.firstOrNull { annType.isInstance(it) }?.let { annType.cast(it) }
    }

    override fun getReturnType(): Class<T> {
        @Suppress("UNCHECKED_CAST")
        return this.callable.returnType.jvmErasure.java as Class<T>
    }

    /**
     * Instance and extension receivers are listed in parameters, so they show up here as leading
     * argument types.
     */
    override fun getArgTypes(): Array<out Class<*>> = callable.parameters.map { it.type.jvmErasure.java }.toTypedArray()

    override fun getParameters(): Array<out Parameter> = Parameter.fromKotlin(this.callable)

    override fun invoke(vararg args: Any?): T = callable.call(*args)

}
