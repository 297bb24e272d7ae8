/*
 * Opens DbSession objects from a fixed flavor, node builder and connection source, and applies
 * this source's read/write mode to each session it opens. The with... methods leave this instance
 * unchanged and return a new source over the same connection source, so read-only and normal
 * sources can coexist.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.jdbc.internal.JdbcConnectionSource
import welmevia.shared.jdbc.internal.JdbcContext
import welmevia.shared.node.SNodeBuilder

class DbSessionSource @JvmOverloads constructor(
    val flavor: DbFlavor,
    private val sNodeBuilder: SNodeBuilder,
    private val connectionSource: JdbcConnectionSource,
    val readWriteMode: DbSession.ReadWriteMode = DbSession.ReadWriteMode.Normal,
) {
    val name = connectionSource.name
    val context: JdbcContext = connectionSource.context

    fun withReadOnly(): DbSessionSource {
        return withReadWriteMode(DbSession.ReadWriteMode.ReadOnly)
    }
    fun withReadWriteOnly(): DbSessionSource {
        return withReadWriteMode(DbSession.ReadWriteMode.ReadWriteOnly)
    }

    fun withReadWriteMode(readWriteMode: DbSession.ReadWriteMode): DbSessionSource {
        return DbSessionSource(flavor, sNodeBuilder, connectionSource, readWriteMode)
    }

    fun open(usage: String): DbSession {
        return DbSession(
            flavor, connectionSource, sNodeBuilder, usage
        ).withReadWriteMode(readWriteMode)
    }
    @JvmOverloads
    fun open(usedIn: Class<*>, usage: String? = null): DbSession {
        // With the default null usage, the template renders the label as, for example, "Foo.null".
        return open("${usedIn.simpleName}.$usage")
    }
}
