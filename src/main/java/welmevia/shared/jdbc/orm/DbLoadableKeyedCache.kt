/*
 * Caches, per key, the list of rows a base select returns when filtered on one column equal to
 * that key. An entry is re-queried once it is older than maxAge. When disabled, get runs no query
 * and returns an empty list.
 */
package welmevia.shared.jdbc.orm

import welmevia.shared.dao.DaoIOException
import welmevia.shared.jdbc.orm.select.DbSelect
import welmevia.shared.util.TimeDelta
import java.util.Date

public class DbLoadableKeyedCache<T: Any>(public val enabled: Boolean, public val maxAge: TimeDelta, public val select: DbSelect, public val selectColumn: DbColumnMapping, public val type: Class<T>) {

    public val cache: HashMap<Any, CacheItem<List<T>>> = HashMap(4)

    @Throws(DaoIOException::class)
    public fun get(db: DbSession, key: Any): List<T> {
        if (!enabled) {
            return emptyList()
        }

        val item = this.cache[key]
        // An entry is refreshed when missing or when maxAge has passed since its creation; the new
        // entry replaces the old one under the same key.
        return if (item == null || this.maxAge.hasTimePassed(item.created)) {
            val newItem = CacheItem(
                select.modify()
                    .whereEquals(this.selectColumn, key)
                    .list(db, this.type)
            )
            this.cache[key] = newItem
            newItem.item
        } else {
            item.item
        }
    }

    public class CacheItem<T>(public val item: T) {
        /**
         * The timestamp is taken when the item is built, which happens after the query has
         * finished.
         */
        public val created: Date = Date()
    }

}
