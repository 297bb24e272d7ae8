/*
 * Lists the database's tables and views from JDBC metadata, keeping only those every registered
 * table filter allows, and groups them into schemas. getTable finds a single table, optionally
 * schema-qualified, after resolving its name through tableAliases.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.collection.Tuple
import welmevia.shared.string.extensions.headTail
import java.sql.DatabaseMetaData
import java.util.Locale

class JdbcMetadata(val meta: DatabaseMetaData) {

    val tableAliases = HashMap<String, String>(10)
    val tableFilters = ArrayList<JdbcTableFilter>(2)

    /**
     * Each read queries the metadata again, so nothing is cached between reads.
     */
    val tables: List<JdbcTable>
        get() {
            return fetchTables()
        }

    val schema: List<JdbcSchema>
        get() {
            return tables.groupBy { it.schema }.map { schema ->
                JdbcSchema(meta, schema.key, schema.value)
            }.sortedBy { it.name }
        }

    /**
     * A null schema matches every schema, and "%" is the JDBC pattern matching every table name.
     */
    private fun fetchTables(schema: String? = null, table: String = "%"): List<JdbcTable> {

        return meta.getTables(
            null, schema, table, arrayOf("TABLE", "VIEW")
        ).map {
            JdbcTable(
                meta,
                getString("TABLE_SCHEM"),
                getString("TABLE_NAME")
            )
        }.filter { table ->
            tableFilters.fold(true) { last, filter ->
                last && filter.allowTable(table.schema, table.name)
            }
        }.sortedBy { Tuple(it.schema, it.name) }
    }

    fun getTable(table: String): JdbcTable? {
        if (table.contains(".")) {
            // A dotted name is split by headTail into schema and table parts.
            val (schema, name) = table.headTail(".", 1)
            return getTable(schema, name)
        }
        return getTable(null, table)
    }

    fun getTable(schema: String?, table: String): JdbcTable? {
        // The alias key is lowercased, so aliases only match when stored under lowercase keys.
        // Without a schema several tables can match, and firstOrNull keeps the first in
        // schema-then-name order, or null if none match.
        val tableLookupName = tableAliases[table.lowercase(Locale.getDefault())] ?: table
        return this.fetchTables(schema, tableLookupName.lowercase(Locale.getDefault())).firstOrNull()
    }
}
