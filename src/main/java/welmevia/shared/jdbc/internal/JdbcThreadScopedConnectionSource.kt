/*
 * Wraps a connection source so that each thread reuses one connection, which is opened on first
 * use and kept in the thread-local with a usage count. onConnectionClose lowers that count and
 * asks the underlying source to close only once it falls below one. The thread-local is cleared
 * only when the source reports the close.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.util.Wrapper
import java.sql.Connection

class JdbcThreadScopedConnectionSource(
    val source: JdbcConnectionSource,
    val threadLocal: ThreadLocal<ThreadData> = ThreadLocal()
) : JdbcConnectionSource by source {

    // One connection per thread, shared until the last user closes it
    class ThreadData(
        val connection: JdbcConnection
    ) {
        var usageCounter: Int = 0
    }

    override fun <T> unwrap(type: Class<T>): T? = Wrapper.Util.unwrapImpl(type, source)

    override fun openConnection(usage: String, spec: JdbcUsageSpec): JdbcConnection {
        var threadData = threadLocal.get()
        if (threadData == null) {
            threadData = ThreadData(source.openConnection(usage, spec))
            threadLocal.set(threadData)
        }
        threadData.usageCounter += 1
        // Ties the shared connection to this source through withOnClose.
        return threadData.connection.withOnClose(this)
    }

    override fun onConnectionClose(jdbc: JdbcConnection, connection: Connection): Boolean {
        val local = threadLocal.get()
        val close = if (local != null) {
            val counter = local.usageCounter - 1
            local.usageCounter = counter
            // Two opens and then one close leave the count at 1 and return false, and the second
            // close drops it to 0 and delegates.
            if (counter < 1) {
                source.onConnectionClose(local.connection, connection)
            } else {
                false
            }
        } else {
            // With no thread data, the source is asked directly with the given connection.
            source.onConnectionClose(jdbc, connection)
        }
        return if (close) {
            threadLocal.remove()
            true
        } else {
            false
        }
    }
}
