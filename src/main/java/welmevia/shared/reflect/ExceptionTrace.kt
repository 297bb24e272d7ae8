/*
 * Represents a captured exception either as a wrapped live Throwable or as a SerializedException,
 * and converts between the two. The companion's wrap functions produce WrappedException instances.
 * serialize first turns any trace into a SerializedException, walking the cause chain recursively,
 * and then asks the builder's transformer for an SNode. deserialize reads an SNode back as a
 * SerializedException.
 */
package welmevia.shared.reflect

import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.serialization.Serialize
import welmevia.shared.string.extensions.append
import welmevia.shared.string.extensions.appendOr

@Serialize
sealed class ExceptionTrace {
    abstract fun <T> isType(exClass: Class<T>): Boolean
    abstract fun toThrowable(): Throwable
    abstract val message: String?
    abstract val exClassName: String
    abstract val exClass: Class<Throwable>
    abstract val stackTrace: Array<StackTraceElement>
    abstract val cause: ExceptionTrace?

    @Serialize
    fun serialize(builder: SNodeBuilder): SNode = builder.transformer.transformTo(Companion.serialize(this), SNode::class.java)!!

    override fun toString(): String = exClassName.append(": ", message)

    companion object {
        @Serialize
        @JvmStatic
        fun deserialize(data: SNode): ExceptionTrace? = data.deserialize(SerializedException::class.java)

        @JvmStatic
        fun fromException(ex: Throwable?): WrappedException? = wrap(ex)

        @JvmStatic
        fun wrap(ex: Throwable?): WrappedException? = ex?.let(::WrappedException)

        @JvmStatic
        fun wrapNotNull(ex: Throwable): WrappedException = WrappedException(ex)

        @JvmStatic
        private fun serialize(trace: ExceptionTrace?): SerializedException? = when(trace) {
            null -> null
            is SerializedException -> trace
            is WrappedException -> {
                val exClassName = trace.exClassName
                val message = trace.message
                val items = trace.stackTrace.map {
                    SerializedException.StackItem(it.moduleName.appendOr("/", it.className), it.methodName, it.fileName, it.lineNumber)
                }.toTypedArray()
                val serializedCause = serialize(trace.cause)
                SerializedException(exClassName, message, serializedCause, items)
            }
        }
    }
}
