/*
 * Describes one order-by column with reversed and lower-cased flags, also exposed as
 * is-properties.
 */
package welmevia.shared.jdbc.orm

data class DbOrderByItem(
    val column: DbColumnDef,
    val reversed: Boolean = false,
    val lowerCased: Boolean = false
) {

  val isReversed: Boolean
    get() = reversed

  val isLowerCased: Boolean
    get() = lowerCased
}
