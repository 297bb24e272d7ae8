package welmevia.shared.jdbc.orm

import welmevia.shared.dao.DaoTransientException
import welmevia.shared.dao.DaoValueException
import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.jdbc.internal.JdbcConnection
import welmevia.shared.jdbc.internal.JdbcStatement
import welmevia.shared.string.extensions.joinedComma
import welmevia.shared.util.Closable

class DbInsertBulk(
    val connection: JdbcConnection, val table: DbTableDef,
    val columns: Array<DbColumnDef>
) : Closable {

    val sql =
        "INSERT INTO ${table.tableName} (${columns.map { it.columnName }.joinedComma}) VALUES (${columns.map { "?" }.joinedComma}) ON CONFLICT DO NOTHING"
    val statement: JdbcStatement = connection.parse(sql)

    @Throws(JdbcException::class)
    fun values(vararg values: Any) {

        for (col in columns.indices) {

            val value = values[col]
            statement.bind(value, columns[col].getAdaptor(statement.context))
        }
        statement.batch()
    }

    @Throws(DaoTransientException::class, DaoValueException::class)
    fun execute(): Int {

        try {
            return statement.executeBatch().sum()
        } catch (ex: JdbcException) {
            throw DaoUtil.rethrowChange(ex)
        }
    }

    @Throws(DaoTransientException::class, DaoValueException::class)
    fun executeAndClose(): Int {
        try {
            return execute()
        } finally {
            close()
        }
    }

    override fun close() {
        statement.close()
    }
}
