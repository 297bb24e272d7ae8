/*
 * Maps client-facing sort names to database columns and turns requested sort items into
 * column-level order items. Names are trimmed and lowercased both when registered and when looked
 * up, so " Name " and "name" reach the same entry.
 */
package welmevia.shared.jdbc.orm

class DbOrderByMapping {
    class OrderDef(val column: DbColumnDef, val lowerCased: Boolean = false)

    val mappings = LinkedHashMap<String, OrderDef>()

    fun names(): Set<String> = mappings.keys

    fun putAll(map: Map<String, DbColumnDef>) {
        map.forEach { (k,v) -> this.map(k,v)}
    }

    fun mapLowerCase(name: String, column: DbColumnDef): String {
        return mapDirect(name, column, true)
    }

    fun map(name: String, column: DbColumnDef): String {
        return mapDirect(name, column)
    }

    fun mapDirect(name: String, column: DbColumnDef, lowerCased: Boolean = false): String {
        // Re-mapping an existing name replaces its OrderDef but keeps its original position in the
        // map's iteration order.
        val normalizedName = name.trim().toLowerCase()
        mappings[normalizedName] = OrderDef(column, lowerCased)
        return normalizedName
    }

    // Items whose name has no mapping are dropped.
    fun apply(request: List<OrderByItem>): List<DbOrderByItem> {
        return request.mapNotNull { item ->
            val matched = mappings[item.name.trim().toLowerCase()] ?: return@mapNotNull null
            DbOrderByItem(matched.column, item.isReversed, matched.lowerCased)
        }
    }
}
