/*
 * Builds DbLoader instances bound to one session, either from a custom load block or from the
 * first row of a select.
 */
package welmevia.shared.jdbc.orm.ext

import welmevia.shared.jdbc.orm.DbSession
import welmevia.shared.jdbc.orm.select.DbSelect

class DbSessionFn(
    val db: DbSession
) {
    fun <T> loader(loader: DbSession.() -> T) = DbLoader(db, loader)

    fun <T : Any> select(select: DbSelect, type: Class<T>) = DbLoader(db) {
        select.first(this, type)
    }
}
