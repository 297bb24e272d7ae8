package welmevia.shared.reflect.ext

import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.Method
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.kotlinFunction

/**
 * The Kotlin view of a method or constructor, or null when Kotlin reflection has none.
 */
fun Executable.toKotlin(): KFunction<*>? = when (this) {
    is Method -> kotlinFunction
    is Constructor<*> -> kotlinFunction
    else -> null
}

/**
 * True when a call may leave the parameter out (it has a default) or pass null.
 */
fun KParameter.isOptionalOrNullable(): Boolean = isOptional || type.isMarkedNullable

/**
 * Calls the member function on the instance, matching the arguments to its parameters by name.
 * A parameter with no argument is left out, so its default applies.
 */
fun KFunction<*>.invokeByName(instance: Any, args: Map<KParameter, Any?>): Any? {
    val byName = args.mapKeys { it.key.name }
    val params = HashMap<KParameter, Any?>(args.size + 1)
    instanceParameter?.let { params[it] = instance }
    valueParameters.filter { byName.containsKey(it.name) }.forEach { params[it] = byName[it.name] }
    return callBy(params)
}
