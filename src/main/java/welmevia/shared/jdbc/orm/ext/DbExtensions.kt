/*
 * Adds Kotlin shortcuts: a typed column read from a DbResultSet, and a DbSessionFn wrapper reached
 * from any DbSession through the fn property.
 */
package welmevia.shared.jdbc.orm.ext

import welmevia.shared.jdbc.exception.JdbcException
import welmevia.shared.jdbc.orm.DbColumnDef
import welmevia.shared.jdbc.orm.DbSession
import welmevia.shared.jdbc.orm.select.DbResultSet

@Throws(JdbcException::class)
inline fun <reified T : Any> DbResultSet.get(column: DbColumnDef): T {
    // readValue is given T's Java class, but the cast of its result to T is unchecked.
    @Suppress("UNCHECKED_CAST")
    return this.readValue(
        column,
        T::class.java
    ) as T
}

val DbSession.fn: DbSessionFn
    get() = DbSessionFn(this)
