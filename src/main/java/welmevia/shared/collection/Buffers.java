/*
 * Static factories that build Buffer implementations from a size limit and, for the ordered
 * variants, a comparator. The two array factories differ only in the boolean passed to
 * ArrayBuffer. threadSafe wraps an existing buffer in a ReadWriteLockBuffer, and the keepFirst
 * factories configure a KeepFirstArrayBuffer through removeFromTail or removeFromHead.
 */
package welmevia.shared.collection;

import java.util.Comparator;

public class Buffers {

	public static<T> Buffer<T> arrayAddToTail(int size) {
		return new ArrayBuffer<T>(size, false);
	}
	
	public static<T> Buffer<T> arrayAddToHead(int size) {
		return new ArrayBuffer<T>(size, true);
	}
	
	public static<T> Buffer<T> arrayOrder(int size, Comparator<? super T> comparator) {
		return new ArrayOrderedBuffer<T>(size, comparator);
	}

	public static<T> Buffer<T> treeOrder(int size, Comparator<? super T> comparator) {
		return new TreeOrderedBuffer<T>(size, comparator);
	}
	
	public static<T> Buffer<T> threadSafe(Buffer<T> buffer) {
		return new ReadWriteLockBuffer<T>(buffer);
	}
	
	public static<T> Buffer<T> keepFirstRemoveFromTail(int size) {
		return new KeepFirstArrayBuffer(size).removeFromTail();
	}
	
	public static<T> Buffer<T> keepFirstRemoveFromHead(int size) {
		return new KeepFirstArrayBuffer(size).removeFromHead();
	}
}
