package welmevia.shared.reflect

import welmevia.shared.serialization.Serialize
import welmevia.shared.serialization.SerializeProp

/**
 * An exception trace as data: the class name, message, cause and stack frames, which can be
 * serialized and read back where the exception class itself may not be at hand.
 */
class SerializedException(
        @SerializeProp("class") override val exClassName: String,
        @SerializeProp("message") override val message: String?,
        @SerializeProp("cause") override val cause: SerializedException?,
        @SerializeProp("trace") val items: Array<StackItem>
) : ExceptionTrace() {

    /**
     * One stack frame; className is "module/class" when the frame had a module.
     */
    @Serialize
    class StackItem(
            @SerializeProp("class") val className: String,
            @SerializeProp("method") val methodName: String,
            @SerializeProp("file") val fileName: String?,
            @SerializeProp("line") val lineNumber: Int
    ) {
        fun toStackTraceElement(): StackTraceElement {
            val module = className.substringBefore('/', "").ifEmpty { null }
            return StackTraceElement(null, module, null, className.substringAfter('/'), methodName, fileName, lineNumber)
        }
    }

    /**
     * Throwable when the named class cannot be loaded here.
     */
    @Suppress("UNCHECKED_CAST")
    override val exClass: Class<Throwable>
        get() = try {
            Class.forName(exClassName) as Class<Throwable>
        } catch (ex: ClassNotFoundException) {
            Throwable::class.java
        }

    override val stackTrace: Array<StackTraceElement>
        get() = items.map { it.toStackTraceElement() }.toTypedArray()

    override fun <T> isType(exClass: Class<T>): Boolean = exClass.isAssignableFrom(this.exClass)

    /**
     * Rebuilds the exception through the class's (String) constructor, or as a plain Exception
     * with this trace's text when it has none, with the stack frames and cause.
     */
    override fun toThrowable(): Throwable {
        val ex = try {
            exClass.getConstructor(String::class.java).newInstance(message)
        } catch (e: ReflectiveOperationException) {
            Exception(toString())
        }
        ex.stackTrace = stackTrace
        cause?.let { ex.initCause(it.toThrowable()) }
        return ex
    }
}
