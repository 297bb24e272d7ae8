/*
 * Hands out JdbcConnection wrappers over connections taken from a pooled DataSource and tracks
 * each one until it closes. openConnection registers this source as the close handler, so closing
 * a wrapper calls onConnectionClose, which drops it from the tracked set and closes the underlying
 * connection. When the pool reports that no connection is available, the tracked connections and
 * the Hikari pool counters are written into the exception message.
 */
package welmevia.shared.jdbc.internal

import com.zaxxer.hikari.HikariDataSource
import welmevia.shared.collection.ConcurrentHashSet
import welmevia.shared.jdbc.exception.JdbcDatabaseUnavailableException
import org.apache.log4j.Logger
import java.sql.Connection
import java.sql.SQLException
import javax.sql.DataSource

/** Implementation of [JdbcConnectionSource] with a JDBC connection pool. */
class JdbcDataSource(override val context: JdbcContext,
                     override val name: String,
                     val dataSource: DataSource)
    : JdbcConnectionSource, JdbcConnection.CloseHandler {

    /**
     * Holds every wrapper opened here and not yet closed; read by openAll and by the
     * unavailable-connection message.
     */
    private val openConnections = ConcurrentHashSet<JdbcConnection>()

    override val openAll get() = mapOf(name to openConnections.toList())

    override fun openConnection(usage: String, spec: JdbcUsageSpec): JdbcConnection {
        try {
            log.debug("Attempting to open a connection")
            val connection = dataSource.connection
            // Set only when the spec asks for it; a read-write spec leaves the connection's
            // read-only flag as the pool returned it.
            if(spec.isReadOnly) connection.isReadOnly = true
            val jdbc = JdbcConnection(context, connection, name, usage)
                    .withOnClose(this)
                    .withAutoCommit(connection.autoCommit)
            openConnections.add(jdbc)
            return jdbc
        } catch (ex: SQLException) {
            // Only a message containing this phrase becomes JdbcDatabaseUnavailableException; any
            // other SQLException is rethrown unchanged.
            if (ex.message?.contains("Connection is not available") == true) {
                throw JdbcDatabaseUnavailableException(buildConnectionUnavailableErrorMessage(ex))
            } else {
                throw ex
            }
        }
    }

    /** Compiles a heavy message of the exception regarding connection-not-available as well
     * as an overview of all the pool stats and open connections for debugging. */
    private fun buildConnectionUnavailableErrorMessage(ex: SQLException): String {
        val builder = StringBuilder()
        builder.append("Connection checkout failed (msg:${ex.message} state:${ex.sqlState} code:${ex.errorCode})\n")

        try {
            // Pool counters are added only for a Hikari pool, and any failure while reading them
            // is ignored so the message is still built.
            if (dataSource is HikariDataSource) {
                val stats = dataSource.hikariPoolMXBean
                builder.append("Hikari pool stats: (total=${stats.totalConnections}, active=${stats.activeConnections}, idle=${stats.idleConnections}, waiting=${stats.threadsAwaitingConnection}\n\n")
            }
        } catch (e: Exception) {
            /* dont care here */
        }
        openConnections.forEachIndexed { index, connection ->
            builder.append("${connection}-${index+1} Age: ${connection.age.toStringFull()}\n")
            if (connection.openStatements.isNotEmpty()) {
                builder.append("Open statements:\n")
                connection.openStatements.forEach {
                    builder.append("  ${it.toDebugString()}\n")
                }
            } else {
                builder.append(" (no open statements)\n")
            }
        }

        return builder.toString()
    }

    override val hasReadOnlyConnections = false

    /**
     * Removes the wrapper from tracking before closing the raw connection, then reports true.
     */
    override fun onConnectionClose(jdbc: JdbcConnection, connection: Connection) : Boolean {
        openConnections.remove(jdbc)
        JdbcConnection.close(connection)
        return true
    }

    /**
     * Exposes the pooled DataSource when it is an instance of the requested type, otherwise null.
     */
    override fun <T : Any> unwrap(type: Class<T>): T? {
        return if (type.isInstance(dataSource)) type.cast(dataSource) else null
    }

    companion object {
        val log:Logger = Logger.getLogger(JdbcDataSource::class.java)
    }
}
