/*
 * Runs one SQL select and adds each row to the queue as a column-name-to-value map. Columns keep
 * metadata order.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.util.Closable

import java.util.Queue

class JdbcSelectOperation(val sql: String): JdbcOperation {

    var excludeColumnName: String? = null

    /**
     * Changes this instance and returns it for chaining.
     */
    fun withExcludeColumn(columnName: String): JdbcSelectOperation {
        this.excludeColumnName = columnName
        return this
    }


    override fun run(connection: JdbcConnection, results: Queue<Map<String, Any?>>) {
        excludeColumnName?.let {
            // A case-insensitive substring check. Example: an excluded "id" also rejects "select
            // userid".
            if (sql.contains(excludeColumnName!!, true)) {
                throw IllegalArgumentException("SQL cannot contain word \"$excludeColumnName\"")
            }
        }
        connection.select(sql).use { rs ->
            val meta = rs.columnMetaData

            while (rs.moveToNext()) {
                // A later column with a duplicate name overwrites the earlier value.
                val row = LinkedHashMap<String, Any?>(meta.size)

                for (col in meta) {
                    row[col.name] = rs.readValue(col.pos, col.adaptor)
                }

                results.add(row)
            }
        }
    }

    override fun toString(): String = sql
}
