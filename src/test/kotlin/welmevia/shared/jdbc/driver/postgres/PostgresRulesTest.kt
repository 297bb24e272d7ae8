/*
 * Checks that PostgreSQL server errors reach callers as specific JdbcException subclasses, and
 * that PostgresJdbcConnectionSpec parses connection text. The local helper fails runs one
 * statement through executeChange and returns what it throws, so each assertion names the subclass
 * a single kind of error must map to. The last error case puts a duplicate key inside a batch, and
 * the test expects the typed exception from finalizeAndClose rather than from the calls that queue
 * the rows.
 */
package welmevia.shared.jdbc.driver.postgres

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.jdbc.TestDbs
import welmevia.shared.jdbc.exception.JdbcDbObjectAlreadyExistsException
import welmevia.shared.jdbc.exception.JdbcDbObjectNotExistException
import welmevia.shared.jdbc.exception.JdbcDuplicateValueException
import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.jdbc.exception.JdbcReferenceException
import welmevia.shared.jdbc.exception.JdbcRequiredValueException
import welmevia.shared.jdbc.exception.JdbcSyntaxException
import welmevia.shared.jdbc.exception.JdbcValueTooLongException

class PostgresRulesTest {

    @Test
    fun `server errors map to typed exceptions, also behind a failed batch`() {
        val parent = TestDbs.unique("tr_parent")
        val child = TestDbs.unique("tr_child")
        TestDbs.sessions(TestDbs.pg).open("errors").use { db ->
            val conn = db.writeConnection
            // VARCHAR(3) NOT NULL on code gives two distinct failures: a null code and the
            // four-character 'abcd'.
            conn.executeCommand("CREATE TABLE $parent (id INT PRIMARY KEY, code VARCHAR(3) NOT NULL)")
            // child.parent references parent.id, so inserting parent 42, which does not exist,
            // breaks the foreign key.
            conn.executeCommand("CREATE TABLE $child (id INT PRIMARY KEY, parent INT REFERENCES $parent(id))")
            fun fails(sql: String, vararg values: Any?) = assertThrows<JdbcException> { conn.executeChange(sql, *values) }

            // The _none suffix names a table that is never created.
            assertInstanceOf(JdbcDbObjectNotExistException::class.java, fails("SELECT * FROM ${parent}_none"))
            assertInstanceOf(JdbcDbObjectAlreadyExistsException::class.java, fails("CREATE TABLE $parent (id INT)"))
            assertInstanceOf(JdbcSyntaxException::class.java, fails("SELEKT 1"))
            assertInstanceOf(JdbcRequiredValueException::class.java, fails("INSERT INTO $parent VALUES (?, ?)", 1, null))
            assertInstanceOf(JdbcValueTooLongException::class.java, fails("INSERT INTO $parent VALUES (?, ?)", 1, "abcd"))
            assertInstanceOf(JdbcReferenceException::class.java, fails("INSERT INTO $child VALUES (?, ?)", 1, 42))

            val batch = conn.parseChange("INSERT INTO $parent VALUES (?, ?)", 10)
            // Both queued rows use id 1, so the second breaks the primary key.
            listOf(1 to "a", 1 to "b").forEach { (id, code) -> batch.bind(id); batch.bind(code); batch.batch() }
            assertInstanceOf(JdbcDuplicateValueException::class.java, assertThrows<JdbcException> { batch.finalizeAndClose() })
        }
    }

    @Test
    fun `connection spec text gives user, password, host, port and database`() {
        // Full form: user, colon, password, at, host, colon, port, slash, database.
        val full = PostgresJdbcConnectionSpec.fromString("ann:s3cret@db.example:6543/shop")
        assertEquals(listOf("ann", "s3cret", "db.example", 6543, "shop"), with(full) { listOf(username, password, host, port, dbname) })
        // With no password and no port, password is null and port falls back to 5432.
        val short = PostgresJdbcConnectionSpec.fromString("ann@db.example/shop")
        assertEquals(listOf("ann", "db.example", 5432, "shop"), with(short) { listOf(username, host, port, dbname) })
        assertNull(short.password)
    }
}
