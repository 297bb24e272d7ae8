package welmevia.shared.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility methods to get a {@link List}
 */
public class Lists {
  /**
   * Returns the shared immutable empty list, so any add or remove on the result throws
   * UnsupportedOperationException.
   */
  public static <T> List<T> empty() {
    return Collections.emptyList();
  }

  /**
   * Get an array backed list
   */
  public static <T> ArrayList<T> array(int size) {
    // The size is only the initial capacity; the returned list is empty.
    return new ArrayList<>(size);
  }

  /**
   * Get a linked list
   */
  public static <T> LinkedList<T> linked(T... items) {
    return new LinkedList<>(Arrays.asList(items));
  }

  /**
   * Get a 'useful' mutable list.
   */
  public static <T> List<T> list(T... items) {
    return mutable(items);
  }

  /**
   * Create linked {@link List} from an {@link Iterable}
   */
  public static <T> List<T> toList(Iterable<T> items) {
    return toList((items.iterator()));
  }

  /**
   * Create linked {@link List} from an {@link Iterator}
   */
  public static <T> List<T> toList(Iterator<T> items) {
    List<T> list = new LinkedList<>();
    while (items.hasNext()) {
      T item = items.next();
      list.add(item);
    }
    return list;
  }

  /**
   * Make a guaranteed mutable list
   */
  public static <T> List<T> mutable(T... items) {
    // Copying out of Arrays.asList is what lets the result grow; the asList view alone is fixed
    // size.
    return new ArrayList<>(Arrays.asList(items));
  }

  /**
   * Make a fixed-size list backed by the given items. An alias for {@link Arrays#asList(Object...)}.
   */
  public static <T> List<T> immutable(T... items) {
    // The list writes through to the items array, and add or remove throws.
    return Arrays.asList(items);
  }

  /**
   * Makes a mutable copy of a collection
   */
  public static <T> List<T> toList(Collection<T> items) {
    return new ArrayList<>(items);
  }

  /**
   * Combine elements containing scalar and list into a list. Nested lists are still nested.
   */
  public static List combine(Object... items) {
    LinkedList list = new LinkedList();
    for (Object item : items) {
      // Collections are flattened one level only. A Map is not a Collection, so it is added as a
      // single element.
      if (item instanceof Collection) {
        list.addAll((Collection) item);
      } else {
        list.add(item);
      }
    }
    return list;
  }

  /**
   * Reverses ordering. Returns a fixed-size list.
   */
  public static <T> List<T> reverse(Collection<T> items) {
    if (items == null) {
      return Lists.empty();
    }
    // The backing array is always an Object[], whatever T is.
    T[] result = (T[]) Array.newInstance(Object.class, items.size());
    int pos = items.size();
    for (T item : items) {
      // Fills from the end: for [a, b, c], pos starts at 3 and a lands at index 2.
      result[--pos] = item;
    }
    return Arrays.asList(result);
  }


}
