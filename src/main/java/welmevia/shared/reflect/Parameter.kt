/*
 * Describes one method or constructor parameter by source name, position, type, annotations and
 * optional flag. The companion builds arrays of these from Java executables, Kotlin callables or
 * plain type lists. fromJava prefers the Kotlin view of an executable, which supplies optional
 * flags, and falls back to Java reflection when toKotlin yields null. Equality and hashing use
 * only name, position and type, so annotations and the optional flag do not affect them.
 */
package welmevia.shared.reflect

import welmevia.shared.reflect.ext.toKotlin
import java.lang.reflect.Executable
import kotlin.reflect.KCallable
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.jvmErasure

/**
 * A readonly wrapper class representing information about parameters in methods.
 */
class Parameter(private val fromName: String, @JvmField val position: Int, val type: Class<*>, private val annotations: Array<Annotation>, val isOptional: Boolean = false) {
    fun isAnnotationPresent(annType: Class<out Annotation>) = getAnnotation(annType) != null

    fun <T : Annotation> getAnnotation(annType: Class<T>): T? = annotations.find(annType::isInstance)?.let(annType::cast)

    inline fun <reified T : Annotation> annotation(): T? = getAnnotation(T::class.java)

    /**
     * For example, parameter 1 of type String in Foo.bar prints as Foo.bar(#1:String).
     */
    override fun toString() = "$fromName(#$position:${type.simpleName})"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Parameter) return false

        if (fromName != other.fromName) return false
        if (position != other.position) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fromName.hashCode()
        result = 31 * result + position
        result = 31 * result + type.hashCode()
        return result
    }

    companion object {
        @JvmStatic fun getParameters(executable: Executable) = fromJava(executable)
        @JvmStatic fun fromJava(executable: Executable): Array<Parameter> {
            executable.toKotlin()?.let {
                return fromKotlin("${executable.declaringClass.simpleName}.${executable.name}", it)
            }
            return fromJavaReflection(executable)
        }

        @JvmStatic fun fromJavaReflection(executable: Executable): Array<Parameter> {
            val fromName = "${executable.declaringClass.simpleName}.${executable.name}"
            val paramTypes = executable.parameterTypes
            val paramAnns = executable.parameterAnnotations
            // Java reflection gives no optional flag here, so every parameter keeps the default
            // false.
            return Array(paramTypes.size) { Parameter(fromName, it, paramTypes[it], paramAnns[it]) }
        }

        /**
         * Uses the callable's bare name, without the ClassName. prefix that fromJava builds.
         */
        @JvmStatic fun fromKotlin(fn: KCallable<*>) = fromKotlin(fn.name, fn)
        @JvmStatic fun fromKotlin(fromName: String, fn: KCallable<*>): Array<Parameter> {
            var pos = 0
            // valueParameters excludes instance and extension receivers, so positions start at 0
            // with the first value parameter. pos++ hands out 0, 1, 2 in the order map visits
            // them.
            val params = fn.valueParameters.map{pr ->
                Parameter(fromName, pos++, pr.type.jvmErasure.java, pr.annotations.toTypedArray(), pr.isOptional)
            }
            return params.toTypedArray()
        }

        /**
         * These entries carry no annotations, so getAnnotation on them returns null.
         */
        @JvmStatic fun fromTypes(fromName: String, types: Array<Class<*>>): Array<Parameter> =
                Array(types.size, { Parameter(fromName, it, types[it], emptyArray()) })
    }
}
