/*
 * Wraps a Java constructor to answer reflective queries about its parameters and annotations.
 * Parameter names come from a Kotlin view of the constructor, which is built once when the wrapper
 * is created.
 */
package welmevia.shared.reflect

import welmevia.shared.kotlin.extensions.reflections.toKotlin
import java.lang.reflect.Constructor
import kotlin.reflect.KFunction

class ConstructorWrapper(private val constructor: Constructor<*>) {
    private val allParamAnns = constructor.parameterAnnotations
    private var kConstructor: KFunction<*> = constructor.toKotlin()

    val parameterCount: Int
        get() = constructor.parameters.size
    val parameterTypes: Array<Class<*>>
        get() = constructor.parameterTypes

    fun <T : Annotation> getMethodAnnotation(type: Class<T>): T = constructor.getAnnotation(type) as T
    /**
     * Returns the first annotation on parameter pos that is an instance of type, cast to it, or
     * null if none matches.
     */
    fun <T : Annotation> getParameterAnnotation(pos: Int, type: Class<T>): T? =
            allParamAnns[pos].find{ann -> type.isInstance(ann)}?.let(type::cast)
    fun getParameterName(pos: Int): String? = kConstructor.parameters[pos].name
}
