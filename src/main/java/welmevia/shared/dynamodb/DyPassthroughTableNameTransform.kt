package welmevia.shared.dynamodb

/**
 * Uses every table name unchanged.
 */
class DyPassthroughTableNameTransform : DyTableNameTransform {

    override fun translateTableName(name: String): String = name

}
