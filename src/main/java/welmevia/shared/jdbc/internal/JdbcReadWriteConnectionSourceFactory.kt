/*
 * Builds a combined source from a spec by getting a "<name>.readwrite" source, for example
 * "main.readwrite". A "<name>.readonly" source is added only when readonly is enabled and
 * configured. A Hikari pool initialization failure on the read-only side becomes a FatalException;
 * it does not fall back to read/write only.
 */
package welmevia.shared.jdbc.internal

import com.zaxxer.hikari.pool.HikariPool

import welmevia.shared.util.FatalException

class JdbcReadWriteConnectionSourceFactory:
    JdbcConnectionSourceFactory<ReadWriteJdbcConnectionSpec>(ReadWriteJdbcConnectionSpec::class.java) {
    override fun newConnectionSource(
        factorySet: JdbcConnectionSourceFactorySet,
        name: String,
        spec: ReadWriteJdbcConnectionSpec
    ): JdbcConnectionSource {
        val mainConnectionSource = factorySet.getConnectionSource("$name.readwrite", spec.readwrite)
        val roConnectionSource =
            if (spec.readonlyEnabled && spec.readonly != null) {
                try {
                    factorySet.getConnectionSource("$name.readonly", spec.readonly)
                } catch (pie: HikariPool.PoolInitializationException) {
                    throw FatalException("Hikari Pool unable to initialize due to read-only connection failure!")
                }
            } else {
                null
            }

        return JdbcReadWriteConnectionSource(mainConnectionSource, roConnectionSource)
    }

    override fun shutdown() {

    }
}
