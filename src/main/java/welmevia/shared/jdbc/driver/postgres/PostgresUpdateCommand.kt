/*
 * Builds one UPDATE statement per mapping when the command is created and runs it against a single
 * instance. Updatable columns form the SET list and key columns form the WHERE clause, and execute
 * binds them in that same order so the placeholders line up. Generated columns are requested with
 * RETURNING and copied back onto the instance.
 */
package welmevia.shared.jdbc.driver.postgres

import welmevia.shared.jdbc.internal.JdbcCallableStatement
import welmevia.shared.jdbc.internal.JdbcConnection
import welmevia.shared.jdbc.orm.DbChangeCommand
import welmevia.shared.jdbc.orm.DbColumnMapping
import welmevia.shared.jdbc.orm.DbTableMapping
import welmevia.shared.util.Closable
import welmevia.shared.util.Separator

class PostgresUpdateCommand(val mapping: DbTableMapping) : DbChangeCommand() {

    private val sql: String
    private val generatedColumns: List<DbColumnMapping>

    init {
        generatedColumns = mapping.columns.filter(isGenerated::matches)
        this.sql = buildInsertSql(mapping, generatedColumns)
    }

    override fun execute(
        connection: JdbcConnection,
        instance: Any,
        inputOverrides: Map<DbColumnMapping, Any?>?
    ): Int {
        var statement: JdbcCallableStatement? = null

        try {
            statement = connection.parseCallable(sql)

            // SET placeholders take the first positions and key placeholders continue from there,
            // so with two updated columns and one key, the key binds to position 3.
            var pos = 0
            mapping.columns.forEach { column ->
                if (isUpdated.matches(column)) {
                    prepareInput(column, statement, ++pos, instance, inputOverrides)
                }
            }

            mapping.columns.forEach { column ->
                if (column.isKey) {
                    prepareInput(column, statement, ++pos, instance, inputOverrides)
                }
            }

            val count = statement!!.executeUpdate()

            // Rows from the RETURNING clause are read here; every row writes into the same
            // instance, so a later row overwrites values set by an earlier one.
            val resultSet = statement.resultSet
            var resultCount = 0
            while (resultSet.moveToNext()) {
                ++resultCount
                generatedColumns.forEachIndexed { index, column ->
                    val value = resultSet.readValue(1 + index, column.getAdaptor(connection.context))
                    column.setProperty(instance, value)
                }
            }

            // When the driver reports -1 as the update count, the number of returned rows is used
            // instead; a real count such as 0 is returned as is.
            return count.takeIf { it != -1 } ?: resultCount
        } finally {
            Closable.close(statement)
        }
    }

    companion object {
        /**
         * For a table t with updated columns a and b and key id, this yields UPDATE t SET a = ?,b
         * = ? WHERE id = ?, followed by the RETURNING part when generated columns exist.
         */
        fun buildInsertSql(mapping: DbTableMapping, generatedColumns: List<DbColumnMapping>): String {
            val sql = StringBuilder()

            sql.append("UPDATE ").append(mapping.tableName).append(" SET ")

            var separator = Separator(",")
            separator.reset()
            mapping.columns.forEach { columnDef ->
                if (DbChangeCommand.isUpdated.matches(columnDef)) {
                    sql.append(separator.next).append(columnDef.columnName).append(" = ?")
                }
            }

            sql.append(" WHERE ")

            separator = Separator(" AND ")
            mapping.columns.forEach { columnDef ->
                if (columnDef.isKey) {
                    sql.append(separator.next).append(columnDef.columnName).append(" = ?")
                }
            }

            separator = Separator(",")
            if (generatedColumns.isNotEmpty()) {
                sql.append(" RETURNING ")
                generatedColumns.forEach { column ->
                    sql.append(separator.next).append(column)
                }
            }

            return sql.toString()
        }
    }
}
