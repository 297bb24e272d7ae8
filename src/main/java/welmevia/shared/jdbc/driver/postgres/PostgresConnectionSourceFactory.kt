/*
 * Creates a PGSimpleDataSource from each spec's host, port, database and credentials, and returns
 * it wrapped to stick to a thread. Each source made is kept in this instance's list.
 */
package welmevia.shared.jdbc.driver.postgres

import welmevia.shared.jdbc.internal.JdbcConnectionSource
import welmevia.shared.jdbc.internal.JdbcConnectionSourceFactory
import welmevia.shared.jdbc.internal.JdbcConnectionSourceFactorySet
import welmevia.shared.jdbc.internal.JdbcDataSource
import welmevia.shared.jdbc.internal.threadSticky
import java.util.concurrent.CopyOnWriteArrayList
import org.postgresql.ds.PGSimpleDataSource

class PostgresConnectionSourceFactory : JdbcConnectionSourceFactory<PostgresJdbcConnectionSpec>
	(PostgresJdbcConnectionSpec::class.java) {

	/**
	 * A copy-on-write list, so adds and iteration from different threads do not conflict.
	 */
	val sources = CopyOnWriteArrayList<PGSimpleDataSource>()

	init {
		// Loading the driver class registers it with JDBC. If the driver is absent, building the
		// factory fails with ClassNotFoundException.
		Class.forName("org.postgresql.Driver")
	}

	override fun newConnectionSource(factorySet: JdbcConnectionSourceFactorySet,
	                                 name: String,
	                                 spec: PostgresJdbcConnectionSpec): JdbcConnectionSource {

		// PGSimpleDataSource opens a new physical connection on each request, with no pooling.
		val dataSource = PGSimpleDataSource()
		dataSource.databaseName = spec.dbname
		dataSource.serverName = spec.host
		dataSource.user = spec.username
		dataSource.password = spec.password
		dataSource.portNumber = spec.port

		sources.add(dataSource)
		return JdbcDataSource(factorySet.context, name, dataSource).threadSticky()
	}

	override fun shutdown() {
	}
}
