/*
 * Builds and runs SELECT statements for one schema-qualified table, with its columns read from
 * JDBC metadata. whereEquals adds to criteria, and toSelectSql turns criteria into a WHERE clause
 * unless custom text is set.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.kotlin.extensions.closeIgnoreEx
import java.sql.DatabaseMetaData

class JdbcTable internal constructor(
    val meta: DatabaseMetaData,
    val schema: String,
    val name: String
) {

    var limit = 1000
    var criteria = ""
    var custom = ""

    val fullname
        get() = "$schema.$name"

    /**
     * Queried from metadata on every access, so getColumn repeats the lookup each time.
     */
    val columns: List<JdbcColumn>
        get() {
            val cols = meta.getColumns(null, schema, name, "%")
            try {
                val list = ArrayList<JdbcColumn>(1000)
                while (cols.next()) {
                    list.add(JdbcColumn(cols.getInt("ORDINAL_POSITION"), cols.getString("COLUMN_NAME"), cols.getInt("DATA_TYPE")))
                }
                return list
            } finally {
                // Errors while closing the result set are ignored
                cols.closeIgnoreEx()
            }
        }

    fun getColumn(name: String) =
        columns.firstOrNull { it.name == name }

    fun whereEquals(column: JdbcColumn, value: Any?) {
        // Each call ANDs another equality onto criteria, so a = 1 and then b = 2 gives a = 1 AND b
        // = 2.
        criteria = (if (this.criteria.isNotEmpty()) this.criteria + " AND " else "") +
            "${column.name} = ${column.toLiteral(value)}"
    }

    fun toSelectSql(): String {
        return if (custom.trim().isNotEmpty()) {
            // Custom text wins over criteria, and LIMIT is appended only if it lacks " limit " in
            // any case. For example, ORDER BY id becomes ... ORDER BY id LIMIT 1000.
            if (!custom.toLowerCase().contains(" limit "))
                "SELECT * FROM $schema.$name $custom LIMIT $limit"
            else
                "SELECT * FROM $schema.$name $custom"
        } else {
            if (criteria.isNotEmpty())
                "SELECT * FROM $schema.$name WHERE $criteria LIMIT $limit"
            else
                "SELECT * FROM $schema.$name LIMIT $limit"
        }
    }

    fun list(connection: JdbcConnection): List<Map<String, Any>> =
        connection.select(toSelectSql()).list()

}
