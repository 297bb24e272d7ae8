package welmevia.shared.jdbc.internal

import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.util.Wrapper

/** A handler responsible for discovery of new JDBC connections and handling.
 * This may be a single grid node pool or multiple.
 * */
interface JdbcConnectionSource : JdbcConnection.CloseHandler, Wrapper {
    /** Convenience - the [name] of this finder and subsequently connections it makes. */
    val name: String

    /**
     * With no spec given, the connection is opened for READWRITE use.
     */
    @Throws(JdbcException::class)
    fun openConnection(usage: String): JdbcConnection = openConnection(usage, JdbcUsageSpec.READWRITE)

    /**
     * usage is a caller-supplied label attached to the returned connection.
     */
    @Throws(JdbcException::class)
    fun openConnection(usage: String, spec: JdbcUsageSpec): JdbcConnection

    /** Is this data source is expected to yield read-only connections? (e.g.: a JDBC slave replication server). */
    val hasReadOnlyConnections: Boolean

    /** Convenience - the [JdbcContext] of this source. */
    val context: JdbcContext

    /** A breakdown of all open connections by this source and its node names. */
    val openAll: Map<String, List<JdbcConnection>>
}
