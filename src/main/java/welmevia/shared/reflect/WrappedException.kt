package welmevia.shared.reflect

/**
 * The trace of a live exception, read straight from the Throwable it holds.
 */
class WrappedException(private val ex: Throwable) : ExceptionTrace() {
    override val message: String?
        get() = ex.message
    override val exClassName: String
        get() = ex.javaClass.name
    override val exClass: Class<Throwable>
        get() = ex.javaClass
    override val stackTrace: Array<StackTraceElement>
        get() = ex.stackTrace
    override val cause: ExceptionTrace?
        get() = wrap(ex.cause)

    override fun <T> isType(exClass: Class<T>): Boolean = exClass.isInstance(ex)

    override fun toThrowable(): Throwable = ex
}
