/*
 * Combines a read/write source with an optional read-only one. Name, context and the plain
 * openConnection use only the read/write side. Read-only requests go to the read-only source
 * unless an earlier failure set a retry deadline. During that window, or after a new failure, they
 * fall back to read/write.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.collection.extensions.merge
import welmevia.shared.jdbc.exception.JdbcDatabaseUnavailableException
import welmevia.shared.util.TimeDelta
import welmevia.shared.util.Wrapper

import java.sql.Connection

import org.apache.log4j.Logger

class JdbcReadWriteConnectionSource(
        val rw: JdbcConnectionSource,
        val ro: JdbcConnectionSource?
) : JdbcConnectionSource {
    /**
     * Merged once at construction, not recomputed on each read.
     */
    override val openAll: Map<String, List<JdbcConnection>> = rw.openAll.merge(ro?.openAll)

    override val context: JdbcContext get() = rw.context

    override val hasReadOnlyConnections: Boolean = ro != null

    override val name: String get() = rw.name

    /**
     * Epoch millis before which the read-only source is skipped; null means try it now.
     */
    @Volatile var readOnlyRetryTimeout: Long? = null

    private val log = Logger.getLogger(JdbcReadWriteConnectionSource::class.java)

    override fun <T> unwrap(type: Class<T>): T? {
        return Wrapper.Util.unwrapImpl(type, rw, ro)
    }

    override fun openConnection(usage: String): JdbcConnection {
        return rw.openConnection(usage)
    }

    override fun openConnection(usage: String, spec: JdbcUsageSpec): JdbcConnection {
        val source = when (spec) {
            JdbcUsageSpec.READONLY  -> ro ?: rw
            JdbcUsageSpec.READWRITE -> rw
        }

        // Without a read-only source, source is rw, so this branch never runs.
        if (source == ro) {
            // A null deadline counts as 0, so it always passes. Example: a failure at time t sets
            // t + MINUTE, and requests before then go straight to rw.
            if ((readOnlyRetryTimeout ?: 0) < System.currentTimeMillis()) {
                readOnlyRetryTimeout = null

                try {
                    return ro.openConnection(usage, spec)
                } catch (jdue: JdbcDatabaseUnavailableException) {
                    log.error(jdue.message)
                    log.info("Read-only connection failed; setting retry to 60 seconds and using read/write connection.")

                    readOnlyRetryTimeout = System.currentTimeMillis() + TimeDelta.MINUTE
                }
            }
        }

        return rw.openConnection(usage, spec)
    }

    /**
     * Returns false for every connection.
     */
    override fun onConnectionClose(jdbc: JdbcConnection, connection: Connection): Boolean {
        return false
    }
}
