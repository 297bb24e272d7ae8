/*
 * Builds a HikariCP connection pool for each named spec and hands back a thread-sticky wrapper
 * around it. Every pool is recorded in a queue held by the companion object, so all instances
 * share it. As a result, shutdown on any instance closes every pool created by any instance.
 */
package welmevia.shared.jdbc.driver.hikaricp

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import welmevia.shared.jdbc.internal.JdbcConnectionSource
import welmevia.shared.jdbc.internal.JdbcConnectionSourceFactory
import welmevia.shared.jdbc.internal.JdbcConnectionSourceFactorySet
import welmevia.shared.jdbc.internal.JdbcDataSource
import welmevia.shared.jdbc.internal.threadSticky
import java.util.concurrent.ConcurrentLinkedQueue
import org.apache.log4j.Logger

class HikariCPDataSourceSet : JdbcConnectionSourceFactory<HikariJdbcConnectionSpec>
	(HikariJdbcConnectionSpec::class.java) {

	override fun newConnectionSource(factorySet: JdbcConnectionSourceFactorySet,
	                                 name: String,
	                                 spec: HikariJdbcConnectionSpec): JdbcConnectionSource {

		val config = HikariConfig()
		config.poolName = name
		config.jdbcUrl = spec.jdbcUrl
		config.username = spec.username
		config.password = spec.password
		config.maximumPoolSize = spec.maxSize
		// Hikari counts this in milliseconds, so a caller that waits more than half a second for a
		// free connection gets an error.
		config.connectionTimeout = 500
		config.isRegisterMbeans = true

		val source = HikariDataSource(config)
		// The queue is in the companion, not the instance, so pools outlive the factory that made
		// them until shutdown closes them.
		Companion.dataSources.add(source)
		return JdbcDataSource(factorySet.context, name, source).threadSticky()
	}

	override fun shutdown() {
		dataSources.forEach {
			log.info("Closing ${it.poolName}")
			it.close()
		}
	}

	/**
	 * This is a view of the shared queue, not a per-instance list.
	 */
	val dataSources: Collection<HikariDataSource> get() = Companion.dataSources

	companion object {
		val dataSources = ConcurrentLinkedQueue<HikariDataSource>()
		val log = Logger.getLogger(HikariCPDataSourceSet::class.java)
	}
}
