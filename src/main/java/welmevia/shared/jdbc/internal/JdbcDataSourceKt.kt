@file:JvmName("JdbcDataSourceKt")

package welmevia.shared.jdbc.internal

/** Wrap this connection source inside a new facade source that binds jdbc connection to threads.
 * The threads acquire connection on first call within the thread, which is held until thread-local
 * is closed. */
internal fun JdbcConnectionSource.threadSticky(threadLocal: ThreadLocal<JdbcThreadScopedConnectionSource.ThreadData> = ThreadLocal()): JdbcThreadScopedConnectionSource {
    // The default argument creates a fresh ThreadLocal per call, so separate wrappers never share
    // bound connections.
    return JdbcThreadScopedConnectionSource(this, threadLocal)
}
