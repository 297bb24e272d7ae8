/*
 * Builds one parameterized INSERT from a table mapping, parses it once on the connection at
 * construction, and lets callers bind a bean's properties and run it. The OnDuplicate mode decides
 * both the conflict clause in the SQL and which columns insert binds. Generated columns are read
 * back through RETURNING into the same bean. The statement stays open until close or
 * insertAndClose.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.dao.DaoTransientException
import welmevia.shared.dao.DaoValueException
import welmevia.shared.jdbc.internal.JdbcConnection
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.jdbc.orm.DbInsert.OnDuplicate
import welmevia.shared.string.extensions.getJoinedComma
import welmevia.shared.util.Closable

public class DbInsertPrepared(
    private val connection: JdbcConnection,
    private val table: DbTableMapping,
    private val onDuplicate: DbInsert.OnDuplicate = DbInsert.OnDuplicate.THROW
) : Closable {
    /**
     * Generated columns are left to the database, so they are neither listed nor bound; every
     * other column, key or not, is inserted.
     */
    private val insertColumns: List<DbColumnMapping> = table.columns.filter { !it.isGenerated }
    private val keyColumns: List<DbColumnMapping> = table.columns.filter { it.isKey }
    /**
     * These are the columns overwritten on conflict in UPDATE mode: not part of the key, not
     * immutable and not generated.
     */
    private val valueColumns: List<DbColumnMapping> = table.columns.filter { !it.isKey && !it.isImmutable && !it.isGenerated }
    private val generatedColumns: List<DbColumnMapping> = table.columns.filter { it.isGenerated }
    private val sql: String
    private val statement: JdbcStatement

    init {
        var sql: String = when (onDuplicate) {
            OnDuplicate.THROW -> "INSERT INTO ${table.tableName} (${insertColumns.map { it.columnName }.getJoinedComma()}) VALUES (${insertColumns.map { "?" }.getJoinedComma()})"
            OnDuplicate.SKIP -> "INSERT INTO ${table.tableName} (${insertColumns.map { it.columnName }.getJoinedComma()}) VALUES (${insertColumns.map { "?" }.getJoinedComma()}) ON CONFLICT DO NOTHING"
            // For a table with key id and value column name this gives INSERT INTO t (id, name)
            // VALUES (?, ?) ON CONFLICT(id) DO UPDATE SET name = ?, so value columns carry a
            // second set of placeholders.
            OnDuplicate.UPDATE -> "INSERT INTO ${table.tableName} (${insertColumns.map { it.columnName }.getJoinedComma()})" +
                    " VALUES (${insertColumns.map { "?" }.getJoinedComma()}) " +
                    "ON CONFLICT(${keyColumns.map { it.columnName }.getJoinedComma()}) " +
                    "DO UPDATE SET ${valueColumns.map { "${it.columnName} = ?" }.getJoinedComma()}"
        }

        // RETURNING is appended after any conflict clause so the database hands back the generated
        // values of each inserted or updated row.
        if (generatedColumns.isNotEmpty()) {
            sql += " RETURNING ${generatedColumns.map { it.columnName }.getJoinedComma()}"
        }

        this.sql = sql
        statement = connection.parse(sql)
    }

    public fun getSql(): String {
        return sql
    }

    public fun getStatement(): JdbcStatement {
        return statement
    }

    @Throws(DaoTransientException::class, DaoValueException::class)
    public fun insert(bean: Any): Int {
        // Bind order must match the placeholder order in sql: insert placeholders first, then in
        // UPDATE mode the SET placeholders, so each value column is bound twice from the same bean
        // property.
        val cols = when (onDuplicate) {
            OnDuplicate.THROW -> this.insertColumns
            OnDuplicate.SKIP -> this.insertColumns
            OnDuplicate.UPDATE -> this.insertColumns + this.valueColumns
        }
        cols.forEachIndexed { i, col ->
            val prop = col.getProperty(bean)
            // JDBC parameter indexes are one-based, hence i + 1.
            col.getAdaptor(connection.context)!!.prepareInput(connection.context, statement.statement, i + 1, prop)
        }
        val updated = statement.executeUpdate()
        var rows: Int = 0
        // With RETURNING the result counts rows read back, so in SKIP mode a conflicting row
        // returns nothing and yields 0.
        if (generatedColumns.isNotEmpty()) {
            // Copy the values returned by RETURNING back into the bean
            val result = statement.resultSet!!
            while (result.moveToNext()) {
                rows++
                var colPos: Int = 0
                for (col in generatedColumns) {
                    // Result columns are one-based and follow the order of generatedColumns in the
                    // RETURNING list.
                    colPos++
                    val generatedValue = result.readValue(colPos, col.getAdaptor(connection.context))
                    col.setProperty(bean, generatedValue)
                }
            }
            result.close()
            return rows
        }
        // Without generated columns the driver's update count is returned as is.
        return updated
    }

    @Throws(DaoTransientException::class, DaoValueException::class)
    public fun insertAndClose(bean: Any): Int {
        try {
            return this.insert(bean)
        } finally {
            // The statement is closed whether insert returns or throws.
            this.close()
        }
    }

    /**
     * This releases the statement parsed in init, which every insert call reuses.
     */
    public override fun close() {
        statement.close()
    }

    override fun toString(): String {
        return sql
    }

    public fun toDebugString(): String {
        return sql
    }

    public fun getOnDuplicate(): OnDuplicate {
        return onDuplicate
    }
}
