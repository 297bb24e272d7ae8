/*
 * Runs the HikariCP-backed session source against the test PostgreSQL database. One test checks
 * that ORM sessions borrow pooled connections and give them back, across threads too. The other
 * checks that an exhausted pool fails with the unavailable error and its stats.
 */
package welmevia.shared.jdbc.driver.hikaricp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.jdbc.TestDbs
import welmevia.shared.jdbc.exception.JdbcDatabaseUnavailableException
import welmevia.shared.jdbc.orm.Item
import welmevia.shared.jdbc.orm.ItemTable
import kotlin.concurrent.thread

class HikariCPDataSourceSetTest {

    @Test
    fun `pooled PostgreSQL source serves ORM sessions and takes connections back`() {
        val pg = TestDbs.pg
        val name = TestDbs.unique("pool")
        // The last argument caps the pool, at 2 here and at 1 in the next test, and the pool is
        // registered under this run's unique name.
        val source = TestDbs.sessions(HikariJdbcConnectionSpec("jdbc:postgresql://${pg.host}:${pg.port}/${pg.dbname}", pg.username, pg.password, 2), name)
        // single fails unless exactly one registered pool has this name.
        val pool = HikariCPDataSourceSet.dataSources.single { it.poolName == name }
        val table = ItemTable(TestDbs.unique("pool_item"))

        source.open("write").use { db ->
            db.writeConnection.executeCommand("CREATE TABLE ${table.tableName} (id INT PRIMARY KEY, name VARCHAR(40), qty INT)")
            table.session(db).insert(Item(1, "one", 1))
            db.commit()
            // One connection is active while the session is open; leaving use returns it, so
            // active drops to 0.
            assertEquals(1, pool.hikariPoolMXBean.activeConnections)
        }
        assertEquals(0, pool.hikariPoolMXBean.activeConnections)

        // Other threads each take a pooled connection and see the committed row.
        val counts = IntArray(3)
        (0..2).map { i -> thread { source.open("read$i").use { counts[i] = table.session(it).count().execute() } } }.forEach { it.join() }
        assertEquals(listOf(1, 1, 1), counts.toList())
        assertEquals(true, pool.hikariPoolMXBean.totalConnections <= 2)
    }

    @Test
    fun `an exhausted pool fails with the unavailable error and its stats`() {
        val pg = TestDbs.pg
        val source = TestDbs.sessions(HikariJdbcConnectionSpec("jdbc:postgresql://${pg.host}:${pg.port}/${pg.dbname}", pg.username, pg.password, 1))
        // Touching writeConnection makes the holder take the only connection, so the waiter's open
        // must fail. The error's cause is the unavailable exception, whose message includes the
        // pool stats with total=1 and active=1.
        source.open("holder").use { db ->
            db.writeConnection
            var error: Throwable? = null
            thread { error = runCatching { source.open("waiter").use { it.writeConnection } }.exceptionOrNull() }.join()
            val cause = assertInstanceOf(JdbcDatabaseUnavailableException::class.java, error?.cause)
            assertTrue(cause.message!!.contains("Hikari pool stats: (total=1, active=1"), cause.message)
        }
    }
}
