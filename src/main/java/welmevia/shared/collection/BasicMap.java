package welmevia.shared.collection;

import java.util.Iterator;

/** Bare bones set of map like operations: put, get, remove and clear. */
public interface BasicMap<K, V> extends Iterable<Pair<K, V>> {

	/**
	 * Stores nothing: put hands back the given value, get always returns null, and iteration is
	 * empty.
	 */
	BasicMap NULL = new BasicMap() {

		@Override
		public Iterator iterator() {
			return new NullIterator();
		}

		@Override
		public Object put(Object key, Object value) {
			return value;
		}

		@Override
		public Object get(Object key) {
			return null;
		}

		@Override
		public void remove(Object key) {
			
		}

		@Override
		public void clear() {
			
		}
	};

	V put(K key, V value);
	V get(K key);
	void remove(K key);
	void clear();
}
