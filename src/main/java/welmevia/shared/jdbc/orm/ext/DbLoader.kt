/*
 * Loads a record, or inserts one built by a callback when none is found. When a concurrent writer
 * wins the insert race, it loads again instead of failing.
 */
package welmevia.shared.jdbc.orm.ext

import welmevia.shared.dao.DaoDuplicateValueException
import welmevia.shared.dao.DaoObjectNotFoundException
import welmevia.shared.dao.DaoTransientException
import welmevia.shared.dao.DaoValueException
import welmevia.shared.jdbc.orm.DbSession
import welmevia.shared.jdbc.orm.DbTableMapping

class DbLoader<out T>(
    val db: DbSession,
    val loader: DbSession.() -> T
) {
    @Throws(DaoValueException::class, DaoTransientException::class)
    fun orInsert(table: DbTableMapping, toRecord: () -> @UnsafeVariance T): T {
        // Loops until the loader returns a non-null record or an insert succeeds. A
        // duplicate-value failure on insert sends control back to the load.
        while (true) {
            val record = try {
                loader(db)
            } catch (ex: DaoObjectNotFoundException) {
                // A not-found exception is treated the same as a null result: both fall through to
                // the insert.
                null
            }
            if (record != null) return record

            try {
                val entry = toRecord()
                db.insert(table, entry)
                return entry
            } catch (e: DaoDuplicateValueException) {
                // another writer inserted it first; load again
            }
        }
    }
}
