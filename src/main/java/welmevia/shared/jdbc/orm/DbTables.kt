/*
 * Keeps one process-wide registry of table mappings keyed by table name, so that column mappings
 * can be looked up from table and column name strings.
 */
package welmevia.shared.jdbc.orm

object DbTables {

    private val registry = hashMapOf<String, DbTableMapping>()

    @JvmStatic fun register(tableMapping: DbTableMapping) {
        // A mapping with an already registered table name replaces the earlier one.
        registry[tableMapping.tableName] = tableMapping
    }

    @JvmStatic fun register(vararg tableMappings: DbTableMapping) {
        tableMappings.forEach {
            registry[it.tableName] = it
        }
    }

    @JvmStatic fun getTable(name: String): DbTableMapping? = registry[name]

    @JvmStatic fun getColumn(tableName: String, columnName: String): DbColumnMapping? =
        getTable(tableName)?.getColumnByName(columnName)

    @JvmStatic fun getColumn(tableAndColumnName: Pair<String, String>): DbColumnMapping? =
        getColumn(tableAndColumnName.first, tableAndColumnName.second)

}
