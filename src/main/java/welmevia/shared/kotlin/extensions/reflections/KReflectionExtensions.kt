package welmevia.shared.kotlin.extensions.reflections

import welmevia.shared.reflect.ReflectionException
import java.lang.reflect.Constructor
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaConstructor

/**
 * Looks up the Kotlin constructor whose parameter list matches this Java constructor.
 */
fun Constructor<*>.toKotlin(): KFunction<*> {
    // Each Kotlin constructor's Java counterpart is compared with this constructor, and the first match is
    // taken.
    val con = declaringClass.kotlin.constructors.firstOrNull { it.javaConstructor == this }
    return con ?: throw ReflectionException(declaringClass, "new", parameterTypes, "unable to find kotlin constructor")
}
