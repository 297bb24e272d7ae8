package welmevia.shared.collection

import welmevia.shared.util.TimeDelta
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.min

public class TimeExpireCache<K, E>(public val timeout: TimeDelta = TimeDelta.minutes(1),
                                   public val maxSize: Int = 200, private val loaderFn: (K) -> E) : Cache<K, E> {


    private val lock = ReentrantReadWriteLock()


    // Drops the oldest entry once more than maxSize entries are held
    private val cache = object : LinkedHashMap<K, Entry<E>>(min(maxSize, 20)) {
        // Insertion order, not access order: reads never move an entry, so the first inserted is
        // evicted first.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, TimeExpireCache.Entry<E>>?): Boolean {
            return size > maxSize
        }
    }


    public override fun get(key: K): E {

        lock.read {
            val entry = cache[key]
            if (entry != null && !timeout.hasTimePassed(entry.created)) {
                return entry.item
            }
        }
        // On a miss or expiry, the work runs under the write lock and a put may evict the eldest entry.
        return lock.write {
            val existing = cache[key]
            if (existing != null) {
                // Expired entries are reloaded in place
                if (timeout.hasTimePassed(existing.created)) {
                    // The entry is refreshed in place, and its timestamp restarts from now.
                    existing.update(loaderFn(key))
                } else {
                    existing.item
                }
            } else {
                val entry = Entry(loaderFn(key))
                cache[key] = entry
                entry.item
            }
        }
    }

    public override fun clear() {
        lock.write { cache.clear() }
    }

    public class Entry<E>(public var item: E) {
        /**
         * Wall-clock milliseconds, compared against timeout on every read.
         */
        var created: Long = System.currentTimeMillis()

        fun update(item: E): E {
            this.item = item
            created = System.currentTimeMillis()
            return item
        }

    }

}
