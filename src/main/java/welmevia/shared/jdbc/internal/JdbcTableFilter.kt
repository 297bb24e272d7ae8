/*
 * Decides, by schema and table name, whether a table is allowed.
 */
package welmevia.shared.jdbc.internal

interface JdbcTableFilter {
    fun allowTable(schema: String, table: String): Boolean
}
