package welmevia.shared.kotlin.extensions.reflections

import welmevia.shared.reflect.ReflectionException
import java.lang.reflect.Constructor
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaType

/**
 * Looks up the Kotlin constructor whose parameter list matches this Java constructor.
 */
fun Constructor<*>.toKotlin(): KFunction<*> {
    val jParamTypes = parameterTypes.asList()
    // Each parameter's Java type is compared with parameterTypes in order, and the first match is
    // taken.
    val con = declaringClass.kotlin.constructors.firstOrNull { it.parameters.map { it.type.javaType } == jParamTypes }
    return con ?: throw ReflectionException(declaringClass, "new", parameterTypes, "unable to find kotlin constructor")
}
