package welmevia.shared.dynamodb

/**
 * Tables of a group are named "group.table", the form the starts-with table name transform reads.
 */
class DyGroup(val name: String) {

    fun tableName(table: String): String = "$name.$table"

    override fun toString(): String = name

}
