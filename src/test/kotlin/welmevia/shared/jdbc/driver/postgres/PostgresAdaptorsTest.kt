/*
 * Checks that the PostgreSQL adaptors carry text arrays, integer arrays, MONEY and INET values
 * between a Host bean and a new table. The first test registers the IP address adaptor on the
 * session source's adaptor manager before any column is built, and gives the price column a money
 * adaptor explicitly. It then inserts and updates through the function-based commands and loads
 * rows back column by column. The second test reads a NULL money value through the float adaptor.
 */
package welmevia.shared.jdbc.driver.postgres

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.jdbc.TestDbs
import welmevia.shared.jdbc.exception.JdbcUnexpectedEffectException
import welmevia.shared.jdbc.orm.DbBuilder
import welmevia.shared.util.IpAddress

/**
 * Bean mapped to the test table through the column names given to DbBuilder; every field except id
 * is nullable, so a field that is never set stays null.
 */
class Host {
    var id: Int = 0
    var tags: Array<String>? = null
    var ports: IntArray? = null
    var price: Double? = null
    var addr: IpAddress? = null
}

class PostgresAdaptorsTest {

    @Test
    fun `arrays, money and inet through function-based insert and update`() {
        val source = TestDbs.sessions(TestDbs.pg)
        PostgresIpAddressAdaptor.register(source.context.adaptorManager)
        val name = TestDbs.unique("pg_host")
        val table = DbBuilder.table(name, Host::class.java)
        DbBuilder.column(table, "id").id().build()
        DbBuilder.column(table, "tags").build()
        DbBuilder.column(table, "ports").build()
        // PostgresMoneyToDoubleAdaptor turns the MONEY column into the Double price, so 12.5 and
        // later 1234.75 must come back exactly.
        DbBuilder.column(table, "price").adaptor(PostgresMoneyToDoubleAdaptor()).build()
        DbBuilder.column(table, "addr").build()

        source.open("adaptors").use { db ->
            val conn = db.writeConnection
            conn.executeCommand("CREATE TABLE $name (id SERIAL PRIMARY KEY, tags VARCHAR[], ports INT4[], price MONEY, addr INET)")
            // One tag holds a comma and the other a double quote, both of which need quoting
            // inside an array value; the load below checks that they come back unchanged.
            val host = Host().apply { tags = arrayOf("a,b", "q\"uote"); ports = intArrayOf(80, 443); price = 12.5; addr = IpAddress("10.1.2.3") }
            val insert = DbInsertFunctionCommand(table).apply { initialize(conn) }
            // execute returns the affected row count, and the test expects the SERIAL key to be
            // written back into host.id, so the first row gets 1.
            assertEquals(1, insert.execute(conn, host, null))
            assertEquals(1, host.id)
            // A /16 network value checks that INET keeps its prefix length as well as the plain
            // host address.
            val net = Host().apply { addr = IpAddress("192.168.0.0/16") }
            assertEquals(1, insert.execute(conn, net, null))
            assertEquals(2, net.id)

            assertArrayEquals(arrayOf("a,b", "q\"uote"), db.load(table, Host().apply { this.id = 1 })!!.tags)

            // An empty tags array must read back as an empty array, not as null.
            host.price = 1234.75; host.tags = arrayOf()
            val update = DbUpdateFunctionCommand(table).apply { initialize(conn) }
            assertEquals(1, update.execute(conn, host, null))
            // No row has id 99, so the update affects zero rows, and the command reports that as
            // JdbcUnexpectedEffectException.
            assertThrows<JdbcUnexpectedEffectException> { update.execute(conn, Host().apply { this.id = 99 }, null) }
            db.commit()

            val read = db.load(table, Host().apply { this.id = 1 })!!
            assertArrayEquals(arrayOf<String>(), read.tags)
            assertArrayEquals(intArrayOf(80, 443), read.ports)
            assertEquals(1234.75, read.price)
            assertEquals(IpAddress("10.1.2.3"), read.addr)
            assertEquals(IpAddress("192.168.0.0/16"), db.load(table, Host().apply { this.id = 2 })!!.addr)
        }
    }

    @Test
    fun `a NULL money value reads as null through the float adaptor`() {
        TestDbs.sessions(TestDbs.pg).open("money").use { db ->
            val result = db.writeConnection.parse("SELECT NULL::money").executeToResult()
            // readFirstAndClose passes the NULL column through PostgresMoneyToFloatAdaptor, and
            // the test expects null rather than zero.
            assertNull(result.readFirstAndClose(PostgresMoneyToFloatAdaptor()))
        }
    }
}
