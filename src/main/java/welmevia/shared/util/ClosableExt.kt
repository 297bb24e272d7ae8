package welmevia.shared.util

import java.io.Closeable

/**
 * Adapts any java.io.Closeable to the wrapper type, which rethrows IOException unchecked.
 */
fun Closeable.asClosable(): CloseableWrapper { return CloseableWrapper(this) }
