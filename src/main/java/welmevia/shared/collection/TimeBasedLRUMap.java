/*
 * Cache map whose entries expire after a period without access and whose entry count is bounded by
 * a fixed-size queue holding every entry. put and putIfAbsent first reserve a queue slot; when the
 * queue is full, removeOld evicts the least recently accessed entry. get refreshes an entry's
 * access time or drops it once expired, while peek and getLastAccess read it untouched. The
 * listener hears about each eviction and removal.
 */
package welmevia.shared.collection;

import welmevia.shared.util.TimeDelta;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TimeBasedLRUMap<K, E> {
    private final long expireTime;
    private final ConcurrentMap<K, Item> map;
    /**
     * Holds the same Item objects as the map; its capacity of maxSize is what limits the number of
     * entries.
     */
    private final BlockingQueue<Item> ageQue;
    /**
     * The default listener ignores removals, so setting one is optional.
     */
    private LRURemoveListener<? super K, ? super E> removeListener = new LRURemoveListener<K, E>() {
        @Override
        public void onRemove(K key, E element) {
        }
    };


    public TimeBasedLRUMap(int maxSize, TimeDelta expireTime) {
        this.expireTime = expireTime.getMills();
        this.map = new ConcurrentHashMap<K, Item>(maxSize, 1.0f, 4);
        this.ageQue = new ArrayBlockingQueue<Item>(maxSize);
    }

    public TimeBasedLRUMap<K, E> setRemoveListener(LRURemoveListener<K, E> removeListener) {
        this.removeListener = removeListener;
        return this;
    }

    public E get(K key) {
        Item item = map.get(key);
        if (item == null) {
            return null;
        }

        long now = System.currentTimeMillis();
        // Expiry counts from the last access, not from insertion; an expired entry found here is
        // removed, which also notifies the listener.
        if (now - item.lastAccessTime > expireTime) {
            remove(key);
            return null;
        }
        item.lastAccessTime = System.currentTimeMillis();
        return item.element;
    }

    public E peek(K key) {
        Item item = map.get(key);
        if (item == null) {
            return null;
        }
        return item.element;
    }

    public Date getLastAccess(K key) {
        Item item = map.get(key);
        if (item == null) {
            return null;
        }
        return new Date(item.lastAccessTime);
    }

    public void put(K key, E element) throws LRUFullException {
        final Item item = new Item(key, element);
        // The queue slot is reserved before the map changes; the old item of a replaced key then
        // leaves the queue, so a key holds one slot.
        boolean added = ageQue.offer(item);
        if (!added) {
            removeOld();
            added = ageQue.add(item);
            if (!added) {
                throw new LRUFullException();
            }
        }
        Item previous = map.put(key, item);
        if (previous != null) {
            ageQue.remove(previous);
        }
    }


    public E putIfAbsent(K key, E element) throws LRUFullException {
        final Item item = new Item(key, element);
        final Item result = this.map.putIfAbsent(key, item);
        if (result != null) {
            // An existing entry wins: its access time is refreshed and its element returned. On
            // insertion the new element itself is returned, not null as with Map.putIfAbsent.
            result.lastAccessTime = System.currentTimeMillis();
            return result.element;
        }

        boolean added = ageQue.offer(item);
        if (!added) {
            removeOld();
            added = ageQue.add(item);
            if (!added) {
                // The map entry inserted above is taken back out when no queue slot can be found.
                map.remove(key);
                throw new LRUFullException();
            }
        }
        return item.element;
    }

    protected synchronized Item removeOld() {
        Item oldest = null;
        int remaining = ageQue.size();
        // One pass rotates the queue: each item is taken from the head, the older of it and the
        // held item stays held, and the other is re-appended. For access times 5, 3, 8 it holds 5,
        // swaps to 3 and re-queues 5, then re-queues 8, evicting 3. The held item is already out
        // of the queue.
        while (remaining-- > 0 && !ageQue.isEmpty()) {
            Item candidate = ageQue.remove();
            if (oldest == null) {
                oldest = candidate;
            } else if (oldest.lastAccessTime > candidate.lastAccessTime) {
                ageQue.add(oldest);
                oldest = candidate;
            } else {
                ageQue.add(candidate);
            }
            // Once the held item is already expired, no older one is needed and the scan stops.
            if (System.currentTimeMillis() - oldest.lastAccessTime >= expireTime) {
                break;
            }
        }
        if (oldest != null) {
            removeListener.onRemove(oldest.key, oldest.element);
            map.remove(oldest.key);
            return oldest;
        }
        return null;
    }

    public int size() {
        return map.size();
    }


    public E remove(K key) {
        Item item = map.remove(key);
        if (item == null) {
            return null;
        }
        ageQue.remove(item);
        removeListener.onRemove(key, item.element);
        return item.element;
    }


    public synchronized void clear() {
        this.map.clear();
        this.ageQue.clear();
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }


    public Set<K> keySet() {
        return map.keySet();
    }

    private class Item {
        private long lastAccessTime;
        private final K key;
        private final E element;

        private Item(K key, E element) {
            this.key = key;
            this.lastAccessTime = System.currentTimeMillis();
            this.element = element;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Item item = (Item) o;

            if (!element.equals(item.element)) {
                return false;
            }
            if (!key.equals(item.key)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = 31 * result + element.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "key:" + key +
                    ", element:" + element +
                    ", lastAccessTime:" + lastAccessTime +
                    '}';
        }
    }

    public interface LRURemoveListener<K, E> {
        void onRemove(K key, E element);
    }
}
