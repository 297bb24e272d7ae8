/*
 * Static helpers for reference arrays: addFirst, append, removeFirst, removeLast, removeAll,
 * concat and the chunk methods build new arrays through java.lang.reflect.Array with the source's
 * runtime component type and leave the input unchanged. Lookup helpers match with equals, and
 * several of them accept a null array. Conversions move data between arrays, Lists and
 * Collections, and the equals family compares ranges by offset and a length that may be relative.
 */
package welmevia.shared.collection;

import welmevia.shared.reflect.ReflectUtil;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ArrayUtil {

	public static boolean ne(Object[] test) {
		return !isEmpty(test);
	}

	public static boolean isEmpty(Object[] test) {
		return test == null || test.length == 0;
	}

	/**
	 * The cast holds because Array.newInstance returns an array whose runtime component type is
	 * exactly componentType.
	 */
	public static<T> T[] newArray(Class<T> componentType, int len) {
		return (T[])Array.newInstance(componentType, len);
	}

	/**
	 * Copies all but the last element into a new array of the same runtime type; an empty array
	 * throws IndexOutOfBoundsException.
	 */
	public static<T> T[] removeLast(T[] arr) {
		if (arr.length == 0) {
			throw new IndexOutOfBoundsException("Array is empty");
		}
		T[] newArr = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length -1);
		System.arraycopy(arr, 0, newArr, 0, newArr.length);
		return newArr;
	}

	/**
	 * Same as removeLast but copies from index 1, so [a,b,c] gives [b,c].
	 */
	public static<T> T[] removeFirst(T[] arr) {
		if (arr.length == 0) {
			throw new IndexOutOfBoundsException("Array is empty");
		}
		T[] newArr = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length -1);
		System.arraycopy(arr, 1, newArr, 0, newArr.length);
		return newArr;
	}
	
	public static<T> T[] tail(T[] arr) {
		return removeFirst(arr);
	}
	
	public static<T> T[] addFirst(T item, T[] arr) {
		return addFirst(arr, item);
	}

	/**
	 * Shifts the elements one slot right in a new array; item must fit the runtime component type
	 * of arr or the store throws ArrayStoreException.
	 */
	public static<T> T[] addFirst(T[] arr, T item) {
		T[] newArr = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length +1);
		System.arraycopy(arr, 0, newArr, 1, arr.length);
		newArr[0] = item;
		return newArr;
	}
	
	public static<T> T[] addLast(T[] arr, T item) {
		return append(arr, item);
	}
	
	/**
	 * Kept elements go into a list first because the result length is unknown until every element
	 * is tested; a null target drops nulls, so [a,null,a,b] with target a gives [null,b].
	 */
	public static <T> T[] removeAll(T[] arr, T target) {
		LinkedList<T> list = new LinkedList<>();
		for (T item : arr) {
			if (item == null) {
				if (target != null) {
					list.add(item);
				}
			} else if (!item.equals(target)) {
				list.add(item);
			}
		}
		T[] newArr = newArray((Class<T>)arr.getClass().getComponentType(), list.size());
		int i = 0;
		for (T item : list) {
			newArr[i++] = item;
		}
		return newArr;
	}

	/** prepend items to already existing array */
	public static<T> T[] prepend(T[] arr, T...items) {
		// The result takes its runtime component type from items, because concat reads it from its
		// first argument.
		return concat(items, arr);
	}
	
	/** append item to already existing array */
	public static<T> T[] append(T[] arr, T item) {
		T[] newArr = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length +1);
		System.arraycopy(arr, 0, newArr, 0, arr.length);
		newArr[arr.length] = item;
		return newArr;
	}

	/** insert all items into target list */
	public static<T> void addAll(List<T> list, T[] arr) {
		for (T item : arr) {
			list.add(item);
		}
	}

	/** insert all items into target array */
	public static<T> void addAll(T[] arr, int pos, Collection<T> items) {
		// Writes into consecutive slots from pos; running past the end throws
		// ArrayIndexOutOfBoundsException after the earlier slots are already written.
		for (T item : items) {
			arr[pos] = item;
			pos++;
		}
	}

	/** null-safe */
	public static<T> T first(T[] arr) {
		if (arr == null) {
			return null;
		}
		// Only a null array is guarded; an empty array throws ArrayIndexOutOfBoundsException.
		return arr[0];
	}

	/** null-safe */
	public static<T> T last(T[] arr) {
		if (arr == null) {
			return null;
		}
		// An empty array gives index -1 and throws ArrayIndexOutOfBoundsException.
		return arr[arr.length -1];
	}

	/** null-safe */
	public static<T> int length(T[] arr) {
		if (arr == null) {
			return 0;
		}
		return arr.length;
	}

	/** concat N arrays into new array instance(s) must all be the same type */
	public static<T> T[] concat(T[]...arrs) {
		// Lengths are summed first to size the result, then each array is copied at a running
		// offset, so [a,b] and [c] put c at index 2; later arrays must fit the first array's
		// component type.
		if (arrs.length == 0) {
			throw new IllegalArgumentException("Nothing to conct");
		}
		int totalLen = 0;
		for (T[] arr : arrs) {
			totalLen += arr.length;
		}
		T[] newArr = newArray((Class<T>)arrs[0].getClass().getComponentType(), totalLen);
		int insertPos = 0;
		for (T[] arr : arrs) {
			System.arraycopy(arr, 0, newArr, insertPos, arr.length);
			insertPos += arr.length;
		}
		return newArr;
	}

	public static<T> boolean contains(T[] arr, T test) {
		if (arr == null) {
			return false;
		}
		// A null test gives false even when the array holds nulls, since matching relies on
		// test.equals.
		if (test == null) {
			return false;
		}
		for (T element : arr) {
			if (test.equals(element)) {
				return true;
			}
		}
		return false;
	}

	public static<T> boolean isIn(T test, T...options) {
		// As in contains, a null test never matches; empty options give false.
		if (test == null) {
			return false;
		}
		for (T option : options) {
			if (test.equals(option)) {
				return true;
			}
		}
		return false;
	}

	public static<T> boolean isIn(int test, int...options) {
		for (int option : options) {
			if (test == option) {
				return true;
			}
		}
		return false;
	}

	/** never returns null, will be empty list instead */
	public static<T> List<T> asList(T[] arr) {
		// A non-null array gives the fixed-size list from Arrays.asList, backed by arr, so set
		// writes through and add or remove throw UnsupportedOperationException.
		List<T> list = arr == null ? null : Arrays.asList(arr);
		if (list == null) {
			return Collections.emptyList();
		} else {
			return list;
		}
	}

	/** never returns null, will be empty list instead */
	public static<T> List<T> toList(T[] arr) {
		return asList(arr);
	}
	
	/** wraps a non-array in a singleton list; null gives an empty list */
	public static List toList(Object arr) {
		if (arr == null) {
			return Collections.emptyList();
		} else if (!arr.getClass().isArray()) {
			return Collections.singletonList(arr);
		} else {
			// Primitive arrays such as int[] are not Object[], so this cast throws
			// ClassCastException.
			return Arrays.asList((Object[])arr);
		}
	}

	public static int[] toIntArray(List<Integer> list) {
		int[] intArray = new int[list.size()];
		int i = 0;
		for (Integer obj : list) {
			// A null element throws NullPointerException when unboxed.
			intArray[i] = obj.intValue();
			i++;
		}
		return intArray;
	}
	
	public static String[] toArrayString(Collection<?> coll) {
		String[] arr = new String[coll.size()];
		int i = 0;
		for (Object obj : coll) {
			arr[i] = obj.toString();
			i++;
		}
		return arr;
	}
	
	public static<T> T[] toArray(Collection<T> coll, Class<T> type) {
		// Because arr is presized to coll.size(), Collection.toArray fills and returns it with the
		// requested runtime type.
		T[] arr = (T[])Array.newInstance(type, coll.size());
		return coll.toArray(arr);
	}
	
	public static boolean isArrayOf(Object obj, Class componentType) {
		if (obj == null) {
			return false;
		}
		Class type = obj.getClass();
		if (!type.isArray()) {
			return false;
		}
		return ReflectUtil.isSameType(componentType, type.getComponentType());
	}

	public static Iterable iterate(Object obj) {
		return Iterables.iterate(obj);
	}

	public static<T> T[][] chunk(T[] source, int chunkSize) {
		// chunkCount is rounded up for a partial last chunk, and every row has length chunkSize,
		// so 5 elements in chunks of 2 give [[a,b],[c,d],[e,null]]; chunkSize 0 throws
		// ArithmeticException.
		int chunkCount = source.length / chunkSize;
		int chunkExtra = (source.length % chunkSize);
		if (chunkExtra > 0) {
			chunkCount += 1;
		}
		T[][] arr = (T[][])Array.newInstance(source.getClass().getComponentType(), chunkCount, chunkSize);
		for (int i=0; i< chunkCount; i++) {
			int copySize;
			if (chunkExtra > 0 && (i +1) == chunkCount) {
				copySize = chunkExtra;
			} else {
				copySize = chunkSize;
			}
			System.arraycopy(source, i * chunkSize, arr[i], 0, copySize);
		}
		return arr;
	}
	
	public static<T> List<T>[] chunkToList(T[] source, int chunkSize) {
		int chunkCount = source.length / chunkSize;
		int chunkExtra = (source.length % chunkSize);
		if (chunkExtra > 0) {
			chunkCount += 1;
		}
		List[] chunkArr = (List<T>[])Array.newInstance(List.class, chunkCount);
		for (int i=0; i< chunkCount; i++) {
			T[] itemArr;
			if (chunkExtra > 0 && (i +1) == chunkCount) {
				// Unlike chunk, the last chunk is sized to exactly chunkExtra, so 5 elements in
				// chunks of 2 give lists of 2, 2 and 1.
				itemArr = (T[])Array.newInstance(source.getClass().getComponentType(), chunkExtra);
			} else {
				itemArr = (T[])Array.newInstance(source.getClass().getComponentType(), chunkSize);
			}
			System.arraycopy(source, i * chunkSize, itemArr, 0, itemArr.length);
			chunkArr[i] = Arrays.asList(itemArr);
		}
		return chunkArr;
	}

	public static<T> T[][] chunkFixed(T[] source, int chunkSize) {
		if (source == null) {
			return null;
		} else if (source.length % chunkSize > 0) {
			throw new IndexOutOfBoundsException("Array must be multiple of " + chunkSize + ", current size:" + source.length);
		} else {
			return chunk(source, chunkSize);
		}
	}

	public static<A,B extends A> boolean equals(A[] a, B[] b, int len) {
		return equals(a, 0, b, 0, len);
	}
	public static<A,B extends A> boolean equals(A[] a, int startA, B[] b, int startB) {
		// Passing len 0 compares the whole overlap of the two ranges.
		return equals(a,startA, b,startB, 0);
	}
	public static<A,B extends A> boolean equals(A[] a, int startA, B[] b, int startB, int len) {
		if (len < 1) {
			// A len below 1 is relative to the shorter remaining range: a of length 5 from 1 and b
			// of length 3 from 0 overlap by 3, so len 0 compares 3 and len -1 compares 2.
			len = Math.min(a.length -startA, b.length -startB) + len;
		}
		// False when either array has fewer than len elements from its start offset.
		if ((a.length -startA <len) || (b.length -startB <len)) {
			return false;
		} else {
			for (int i=0; i< len; i++) {
				A valueA = a[i+startA];
				B valueB = b[i+startB];
				// Elements match when they are the same reference, including two nulls, or when
				// valueA.equals(valueB).
				if (valueA != valueB && (valueA == null || !valueA.equals(valueB))) {
					return false;
				}
			}
			return true;
		}
	}

	public static<A> boolean firstIs(A[] arr, A item) {
		if (arr.length == 0) {
			return false;
		}
		A first = arr[0];
		if (first == null) {
			return item == null;
		} else {
			return first.equals(item);
		}
	}

	/**
	 * String.class and int.class give "[String,int]"; the flag keeps a comma off the first name.
	 */
	public static String toStringSimpleName(Class[] arr) {
		StringBuilder builder = new StringBuilder("[");
		boolean isFirst = true;
		for (Class type : arr) {
			if (!isFirst) {
				builder.append(",");
			}
			builder.append(type.getSimpleName());
			isFirst = false;
		}
		return builder.append("]").toString();
	}
}
