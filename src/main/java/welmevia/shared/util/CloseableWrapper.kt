/*
 * Adapts a java.io.Closeable to Closable and rethrows an IOException from close as
 * IoRuntimeException, so callers need not handle checked exceptions.
 */
package welmevia.shared.util

import welmevia.shared.io.IoRuntimeException
import java.io.Closeable
import java.io.IOException

class CloseableWrapper(val closeable: Closeable) : Closable, Wrapper {

    @Suppress("TooGenericExceptionCaught")
    override fun close() {
        try {
            closeable.close()
        }
        catch (ex : IOException) {
            throw IoRuntimeException(ex)
        }
    }

    override fun <T: Any> unwrap(type: Class<T>): T? {
        // A type mismatch gives null rather than an exception.
        return when (type.isInstance(closeable)) {
            true -> type.cast(closeable)
            false -> null
        }
    }
}
