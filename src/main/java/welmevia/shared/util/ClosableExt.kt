package welmevia.shared.util

import java.io.Closeable

/**
 * Adapts any java.io.Closeable to the wrapper type, which rethrows IOException unchecked.
 */
fun Closeable.asClosable(): CloseableWrapper { return CloseableWrapper(this) }

/**
 * Passes this to f and closes it afterwards, even when f throws.
 */
inline fun <T : Closable, R> T.use(f: (T) -> R): R {
    return try { f(this) } finally { close() }
}
