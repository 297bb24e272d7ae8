/*
 * Persistent singly linked list: each node holds one item and the rest of the chain, ending at the
 * shared EMPTY sentinel, the only node whose next is null. add pushes a new head without changing
 * the receiver, so chains share tails and iteration runs from the most recently added item back to
 * the first. keep, trim and remove(item) rebuild by pushing matches onto an empty chain, which
 * reverses order. ChainIterator follows next and rejects remove.
 */
package welmevia.shared.collection;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.Predicates;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** a non modifiable linked list, treat as immutable, cannot iterate and remove at the same time */
public class Chain<T> implements Iterable<T> {

	public static final Chain EMPTY = new Chain(null, null) {

	};

	/**
	 * Items are pushed in order, so newInstance(a,b,c) iterates c,b,a; with no items EMPTY itself
	 * is returned.
	 */
	public static<T> Chain<T> newInstance(T... items) {
		return EMPTY.addAll(ArrayUtil.asList(items));
	}

	public static<T> Chain<T> from(Iterable<T> itable) {
		return EMPTY.addAll(itable);
	}

	private final T item;
	private final Chain<T> next;

	private Chain(Chain<T> next, T item) {
		this.item = item;
		this.next = next;
	}

	@Override
	public String toString() {
		if (isEmpty()) {
			return "";
		} else if (!next.isEmpty()) {
			// Recurses through next's toString, so a chain holding c,b,a prints "c,b,a".
			return item +"," +next();
		} else {
			return String.valueOf(item);
		}
	}

	public boolean hasNext() {
		return next != null;
	}

	public Chain<T> next() {
		return next;
	}

	public T get() {
		return item;
	}

	public List<T> toList() {
		ArrayList<T> list = new ArrayList(size());
		for (T item : this) {
			list.add(item);
		}
		return list;
	}

	public int size() {
		if (isEmpty()) {
			return 0;
		} else {
			// Recurses once per node, so the cost grows with length.
			return 1 + next.size();
		}
	}

	public boolean isEmpty() {
		return next == null;
	}

	public Chain<T> add(T item) {
		return new Chain(this, item);
	}

	public Chain<T> remove() {
		if (isEmpty()) {
			throw new IllegalStateException("Empty Chain nothing to remove");
		}
		return next;
	}
	
	/**
	 * Removes every equal item, null-aware, and returns a new chain in reversed order because keep
	 * re-adds the survivors.
	 */
	public Chain<T> remove(final T item) {
		return trim(new Predicate<T>() {
			
			@Override
			public boolean matches(T test) {
				return item != null ? item.equals(test): test == null;
			}
		});
	}
	
	public Chain<T> addAll(Iterable<T> items) {
		Chain<T> result = this;
		for (T item : items) {
			result = result.add(item);
		}
		return result;
	}

	public boolean contains(T test) {
		for (T item : this) {
			if (item == test || (item != null && item.equals(test))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when nothing matches, which looks the same as a matching null item.
	 */
	public T first(Predicate<T> predicate) {
		for (T item : this) {
			if (predicate.matches(item)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the sub-chain headed by the first match so callers can continue from there, or null.
	 */
	public Chain<T> find(Predicate<T> predicate) {
		Chain<T> chain = this;
		while (!chain.isEmpty()) {
			if (predicate.matches(chain.get())) {
				return chain;
			}
			chain = chain.next();
		}
		return null;
	}
	
	/** remove items from chain that match the predicate */
	public Chain<T> trim(Predicate<T> predicate) {
		return keep(new Predicates.Not(predicate));
	}

	/** keep only the item that match the predicate, order will be reversed when added */
	public Chain<T> keep(Predicate<T> predicate) {
		Chain<T> chain = newInstance();
		for (T item : this) {
			if (predicate.matches(item)) {
				chain = chain.add(item);
			}
		}
		return chain;
	}

	public Chain<T> reverse() {
		Chain<T> result = newInstance();
		Chain<T> current = this;
		while (current.hasNext()) {
			result = result.add(current.item);
			current = current.next();
		}
		return result;
	}

	@Override
	public Iterator<T> iterator() {
		return new ChainIterator(this);
	}

	private static class ChainIterator<T> implements Iterator<T> {

		private Chain<T> chain;

		private ChainIterator(Chain<T> chain) {
			this.chain = chain;
		}

		@Override
		public boolean hasNext() {
			return !chain.isEmpty();
		}

		@Override
		public T next() {
			T item = chain.get();
			chain = chain.next();
			return item;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Cannot remove during iteration on Chain");
		}
	}

}
