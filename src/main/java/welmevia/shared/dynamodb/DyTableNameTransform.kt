/*
 * Maps a logical table name to the name used against the store.
 */
package welmevia.shared.dynamodb

interface DyTableNameTransform {

    fun translateTableName(name: String): String

}
