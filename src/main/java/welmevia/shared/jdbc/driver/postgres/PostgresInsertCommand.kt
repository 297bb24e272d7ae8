/*
 * Builds one parameterised INSERT statement for a mapped table when the command is created, then
 * runs it for each instance passed to execute. The column list, the placeholders and the bind
 * order all follow mapping.columns filtered by isInserted, so the SQL and the binding stay
 * aligned. Columns matching isGenerated are requested back with RETURNING and written onto the
 * instance in the order they appear in generatedColumns.
 */
package welmevia.shared.jdbc.driver.postgres

import welmevia.shared.jdbc.internal.JdbcCallableStatement
import welmevia.shared.jdbc.internal.JdbcConnection
import welmevia.shared.jdbc.orm.DbChangeCommand
import welmevia.shared.jdbc.orm.DbColumnMapping
import welmevia.shared.jdbc.orm.DbTableMapping
import welmevia.shared.util.Closable
import welmevia.shared.util.Separator

class PostgresInsertCommand(val mapping: DbTableMapping) : DbChangeCommand() {

    private val sql: String
    private val generatedColumns: List<DbColumnMapping>

    init {
        // Computed once; both the RETURNING list and the result reading in execute depend on this
        // exact order.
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

            // Placeholders are numbered from 1, and only inserted columns advance pos: if columns
            // a, b and c exist and only a and c are inserted, they bind to 1 and 2.
            var pos = 0
            mapping.columns.forEach { column ->
                if (isInserted.matches(column)) {
                    prepareInput(column, statement, ++pos, instance, inputOverrides)
                }
            }

            statement!!.execute().use { resultSet ->
                while (resultSet.moveToNext()) {
                    generatedColumns.forEachIndexed { index, column ->
                        val value = resultSet.readValue(1 + index, column.getAdaptor(connection.context))
                        column.setProperty(instance, value)
                    }
                }
            }

            // Reports one row no matter what the result set held.
            return 1
        } finally {
            Closable.close(statement)
        }
    }

    companion object {
        fun buildInsertSql(mapping: DbTableMapping, generatedColumns: List<DbColumnMapping>): String {
            val sql = StringBuilder()

            sql.append("INSERT INTO ").append(mapping.tableName).append(" (")

            var separator = Separator(",")
            mapping.columns.forEach { columnDef ->
                if (DbChangeCommand.isInserted.matches(columnDef)) {
                    sql.append(separator.next)
                    sql.append(columnDef.columnName)
                }
            }

            sql.append(") VALUES (")

            separator = Separator(",")
            mapping.columns.forEach { columnDef ->
                if (!DbChangeCommand.isInserted.matches(columnDef)) {
                    return@forEach
                }

                sql.append(separator.next)
                sql.append('?')
            }

            sql.append(")")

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
