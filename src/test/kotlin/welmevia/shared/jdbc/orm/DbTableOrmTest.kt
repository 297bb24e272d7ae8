/*
 * Runs the table ORM against PostgreSQL and against in-process HSQLDB. Item is the row bean and
 * ItemTable declares its key and two property columns. The private crud helper runs the same
 * insert, query, update, delete and error checks for both databases. The other tests cover
 * updateOrInsert, a table read from database metadata, commit and rollback through a DI session,
 * and literals, insert-or-ignore, NUMERIC fractions and connection cleanup on HSQLDB. Each HSQLDB
 * test builds a context around a separately named in-memory database and shuts it down through
 * HsqlConnectionSource when done.
 */
package welmevia.shared.jdbc.orm

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.dao.DaoDuplicateValueException
import welmevia.shared.dao.DaoObjectNotFoundException
import welmevia.shared.jdbc.JdbcRecordSetSource
import welmevia.shared.jdbc.TestDbs
import welmevia.shared.jdbc.driver.hsql.HsqlConnectionSource
import welmevia.shared.jdbc.driver.hsql.HsqlDiContext
import welmevia.shared.di.DiSession
import welmevia.shared.jdbc.internal.JdbcConnection
import welmevia.shared.jdbc.internal.JdbcConnectionSource
import welmevia.shared.jdbc.exception.JdbcDuplicateValueException
import java.math.BigDecimal
import java.sql.Types
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also gives Item a no-argument constructor.
 */
class Item(var id: Int = 0, var name: String = "", var qty: Int = 0)

/**
 * Int is the key type; key marks id as the primary key, and the property columns serve as
 * references in where and order clauses.
 */
class ItemTable(name: String) : DbTable<Int, Item>(name, Item::class) {
    val id = key("id")
    val name = property("name")
    val qty = property("qty")
}

class DbTableOrmTest {

    /** Insert, select with where/order/paging, update, count, delete; duplicate key and missing row errors. */
    private fun crud(source: DbSessionSource, table: ItemTable) {
        // The table is created and committed in its own session before the CRUD session opens.
        source.open("ddl").use { db ->
            db.writeConnection.executeCommand("CREATE TABLE ${table.tableName} (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, qty INT NOT NULL)")
            db.commit()
        }
        source.open("crud").use { db ->
            val items = table.session(db)
            (1..5).forEach { items.insert(Item(it, "item$it", it * 10)) }
            db.commit()

            // Leaving out item1 keeps ids 2 to 5; descending qty orders them 5, 4, 3, 2; limit(2,
            // 1) skips one row and takes two, giving 4 and 3.
            val page = items.select().whereNotEquals(table.name, "item1").orderByDesc(table.qty)
                .apply { selector.limit(2, 1) }.list()
            assertEquals(listOf(4, 3), page.map { it.id })

            items.update(Item(2, "two", 99))
            assertEquals("two", items.fetch(2).name)
            // Only row 2 was updated to qty 99, so the count is 1.
            assertEquals(1, items.count().whereEquals(table.qty, 99).execute())
            // An OR group whose criteria were all skipped restricts nothing, so a delete with only that group is refused.
            assertEquals(5, items.select().apply { selector.whereClause().or().whereEqualsOrSkip(table.name.column, null) }.list().size)
            assertThrows<IllegalArgumentException> { db.delete(items.table).apply { whereClause().or().whereEqualsOrSkip(table.name.column, null) }.executeAndClose() }

            // delete returns true for an existing key, and find then returns null where fetch
            // would throw.
            assertEquals(true, items.delete(5))
            assertNull(items.find(5))
            assertEquals(4, items.count().execute())

            // A duplicate key is raised as DaoDuplicateValueException, with the JDBC-level
            // exception kept as its cause.
            val dup = assertThrows<DaoDuplicateValueException> { items.insert(Item(1, "again", 0)) }
            assertInstanceOf(JdbcDuplicateValueException::class.java, dup.cause)
            // On PostgreSQL a failed statement leaves the transaction unusable until rollback, so
            // the later queries need this rollback.
            db.rollback()
            assertThrows<DaoObjectNotFoundException> { items.fetch(42) }
            assertThrows<DaoObjectNotFoundException> { items.update(Item(42, "none", 0)) }
        }
    }

    @Test
    fun `ORM table on PostgreSQL`() {
        crud(TestDbs.sessions(TestDbs.pg), ItemTable(TestDbs.unique("orm_item")))
    }

    @Test
    fun `updateOrInsert inserts a missing row, then updates it, on PostgreSQL`() {
        val table = ItemTable(TestDbs.unique("upsert_item"))
        TestDbs.sessions(TestDbs.pg).open("upsert").use { db ->
            db.writeConnection.executeCommand("CREATE TABLE ${table.tableName} (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, qty INT NOT NULL)")
            val items = table.session(db)
            // No row 1 exists yet, so the first call inserts it and the second call updates it.
            db.updateOrInsert(items.table, Item(1, "new", 1))
            assertEquals("new", items.fetch(1).name)
            db.updateOrInsert(items.table, Item(1, "changed", 2))
            assertEquals(2, items.fetch(1).qty)
        }
    }

    @Test
    fun `a table read through the metadata finds text with a quote and a time of day, on PostgreSQL`() {
        val name = TestDbs.unique("meta_item")
        TestDbs.sessions(TestDbs.pg).open("meta").use { db ->
            db.writeConnection.executeCommand("CREATE TABLE $name (id INT PRIMARY KEY, name VARCHAR(40), at TIMESTAMP)")
            db.writeConnection.executeCommand("INSERT INTO $name VALUES (1, 'O''Brien', '2024-01-02 03:04:05'), (2, 'Ann', NULL)")
            // getTable builds the table from the database catalog rather than from a bean class,
            // so listed rows are maps keyed by column name.
            val table = db.writeConnection.metadata.getTable(name)!!
            // The name value contains an apostrophe; row 2 has a different name and a NULL time,
            // so only row 1 should match both criteria.
            table.whereEquals(table.getColumn("name")!!, "O'Brien")
            table.whereEquals(table.getColumn("at")!!, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"))
            assertEquals(listOf(1), table.list(db.writeConnection).map { it["id"] })
        }
    }

    @Test
    fun `ORM table on HSQLDB in process`() {
        // The in-memory database gets a separate name, while the table name can stay fixed.
        val context = TestDbs.context("hsqldb", HsqlDiContext.build("test")) { HsqlDiContext.injectInMemoryDb(it, TestDbs.unique("mem")) }
        val source = context.get("hsqldb", DbSessionSource::class.java)
        crud(source, ItemTable("orm_item"))
        (context.get("hsqldb", JdbcConnectionSource::class.java) as HsqlConnectionSource).shutdown()
    }

    @Test
    fun `a request's connection commits and rolls back through the DI session on HSQLDB`() {
        val context = TestDbs.context("hsqldb", HsqlDiContext.build("test")) { HsqlDiContext.injectInMemoryDb(it, TestDbs.unique("mem")) }
        // Each request opens its own DI session, takes the JdbcConnection from the hsqldb
        // namespace, runs the work, then commits or rolls back before the session closes.
        fun request(end: (DiSession) -> Unit, work: (JdbcConnection) -> Unit) = context.newSession("tx").use { session ->
            work(session.namespaced("hsqldb").getInstance(JdbcConnection::class.java))
            end(session)
        }
        request(DiSession::commit) { it.executeCommand("CREATE TABLE tx_item (id INT PRIMARY KEY)") }
        request(DiSession::rollback) { it.setTransactional(true).executeCommand("INSERT INTO tx_item VALUES (1)") }
        request(DiSession::commit) { it.setTransactional(true).executeCommand("INSERT INTO tx_item VALUES (2)") }
        // If row 1 was rolled back and row 2 kept, MAX(id) times COUNT(*) is 2 × 1 = 2; keeping
        // both rows would give 2 × 2 = 4.
        request(DiSession::commit) { assertEquals(2, it.executeToValue("SELECT MAX(id) * COUNT(*) FROM tx_item", Int::class.javaObjectType)) }
        (context.get("hsqldb", JdbcConnectionSource::class.java) as HsqlConnectionSource).shutdown()
    }

    @Test
    fun `on HSQLDB, text with a quote and dates make valid literals, insert-or-ignore skips a duplicate, a NUMERIC or DECIMAL keeps its fraction, a failed record query closes its connection`() {
        val context = TestDbs.context("hsqldb", HsqlDiContext.build("test")) { HsqlDiContext.injectInMemoryDb(it, TestDbs.unique("mem")) }
        val connections = context.get("hsqldb", JdbcConnectionSource::class.java) as HsqlConnectionSource
        val table = ItemTable("lit_item")
        context.get("hsqldb", DbSessionSource::class.java).open("literals").use { db ->
            val conn = db.writeConnection
            conn.executeCommand("CREATE TABLE lit_item (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, qty INT NOT NULL)")
            val items = table.session(db)
            items.insert(Item(1, "O'Brien", 1))
            // The key 1 is already present, so insert-or-ignore affects 0 rows and the stored name
            // stays as it was.
            assertEquals(0, db.flavor.newInsertOrIgnoreCommand(conn, items.table).execute(conn, Item(1, "again", 2), emptyMap()))
            assertEquals("O'Brien", items.fetch(1).name)

            // Date(0) is the epoch, so the DATE literal made by the adaptor always compares as
            // earlier than CURRENT_TIMESTAMP.
            val since = conn.context.adaptorManager.requireAdaptor<Date>(Types.DATE).toLiteral(Date(0))
            assertEquals(listOf(1), items.select().apply {
                // The escaped dollar sign leaves $value in the SQL text, where literal fills it
                // with the quoted value.
                selector.whereCustom("name = \$value AND $since < CURRENT_TIMESTAMP").literal("value", "O'Brien")
            }.list().map { it.id })
        }
        // FROM (VALUES(0)) gives HSQLDB a one-row source; NUMERIC(6,2) and DECIMAL(6,2) must both
        // return BigDecimal with scale 2, so 3.5 comes back as 3.50.
        val price = JdbcRecordSetSource(connections, "SELECT CAST(12.75 AS NUMERIC(6,2)) AS p, CAST(3.5 AS DECIMAL(6,2)) AS d FROM (VALUES(0))").openRecordSet().next()
        assertEquals(listOf(BigDecimal("12.75"), BigDecimal("3.50")), price.keys.map { price.get(it) })
        // The size of JdbcConnection.OPEN taken before the failing query must be the same
        // afterwards.
        val count = JdbcConnection.OPEN.size
        assertThrows<RuntimeException> { JdbcRecordSetSource(connections, "SELECT * FROM no_such_table").openRecordSet() }
        assertEquals(count, JdbcConnection.OPEN.size)
        connections.shutdown()
    }
}
