/*
 * Static helpers for reading records. They fetch a single expected record from a set or source and
 * read typed values by key. Values can be converted to strings, and a list, array or single value
 * can be turned into a typed list. Missing or null values raise NullPointerException, and values
 * of the wrong type raise ClassCastException.
 */
package welmevia.shared.record.util;

import welmevia.shared.collection.Iterables;
import welmevia.shared.record.Record;
import welmevia.shared.record.RecordSet;
import welmevia.shared.record.RecordSetSource;

import java.util.LinkedList;
import java.util.List;

public class RecordUtil {

    /**
     * Opens a set, delegates to the set overload, and closes the set in finally, including when
     * more than one record is found.
     */
    public static Record getFirstAndOnly(RecordSetSource source) {
        RecordSet set = source.openRecordSet();
        try {
            return getFirstAndOnly(set);
        } finally {
            set.close();
        }
    }

    /**
     * Get the first record and assure that there is only one, otherwise throw an exception.
     */
    public static Record getFirstAndOnly(RecordSet set) {
        // An empty set yields null. Only two records are read, so any further records are never
        // consumed.
        if (set.hasNext()) {
            Record next = set.next();
            if (set.hasNext()) {
                throw new IllegalArgumentException("Expected only one result, more than one found");
            }
            return next;
        }
        return null;
    }

    /**
     * Is key defined
     */
    public static boolean isDefined(Record record, String key) {
        // Tells a key that holds null apart from a key that is absent, which get alone cannot do.
        return record.getKeys().contains(key);
    }

    /**
     * Require a non-null value to be set
     *
     * @throws NullPointerException if value is null
     */
    public static <T> T require(Record record, String key, Class<T> type) {
        // Both an absent key and a key holding null end up here as NullPointerException.
        T value = get(record, key, type);
        if (value == null) {
            throw new NullPointerException(String.format("Record(\"%s\") value is null", key));
        }
        return value;
    }

    /**
     * Get a value or null
     */
    public static <T> T get(Record record, String key, Class<T> type) {
        Object value = record.get(key);
        if (value == null) {
            return null;
        }

        // A value already of the requested type is returned as is, so a subclass value satisfies a
        // superclass type.
        if (type.isInstance(value)) {
            return type.cast(value);
        }

        // Automatically convert to strings
        if (type.isAssignableFrom(String.class)) {
            return type.cast(value.toString());
        }

        throw new ClassCastException(String.format("Record(\"%s\") value is not of type \"%s\", is \"%s\"",
            key, type.getSimpleName(), value.getClass().getSimpleName()));

    }

    /**
     * Can be a list, an array or a value.
     */
    public static <T> List<T> getList(Record record, String key, Class<T> type) {
        // The result is always a new list. A key holding null yields an empty list, but an absent
        // key throws.
        List<T> list = new LinkedList();

        Object value = record.get(key);
        if (value == null) {
            if (!RecordUtil.isDefined(record, key)) {
                throw new NullPointerException(String.format("Record(\"%s\") value is null", key));
            }
        } else if (value.getClass().isArray()) {
            // Objects array
            Class<?> componentType = value.getClass().getComponentType();
            // Component types are accepted in either direction, so an Object[] holding only
            // Strings passes for String. Each item is then checked on its own.
            if (!type.isAssignableFrom(componentType) && !componentType.isAssignableFrom(type)) {
                throw new ClassCastException(String.format("Record(\"%s\") array is not of type \"%s\", is \"%s\"",
                    key, type.getSimpleName(), value.getClass().getSimpleName()));
            }
            for (Object item : (Object[]) value) {
                // Null array items are kept as nulls in the list, whereas null items in an
                // iterable throw below.
                if (item != null && !type.isInstance(item)) {
                    throw new ClassCastException(String.format("Record(\"%s\") array item is not of type \"%s\", is \"%s\"",
                        key, type.getSimpleName(), item.getClass().getSimpleName()));
                }
                list.add(type.cast(item));
            }
        } else if (Iterables.isIterable(value)) {
            // Whatever Iterables.isIterable accepts is walked in its own order, and each item must
            // be non-null and of the requested type.
            for (Object item : Iterables.iterate(value)) {
                if (item == null) {
                    throw new NullPointerException(String.format("Record(\"%s\") list item is null!", key));
                }
                if (!type.isInstance(item)) {
                    throw new ClassCastException(String.format("Record(\"%s\") list is not of type \"%s\", is \"%s\"",
                        key, type.getSimpleName(), item.getClass().getSimpleName()));
                }
                list.add(type.cast(item));
            }
        } else if (type.isInstance(value)) {
            list.add(type.cast(value));
        } else
        // Automatically convert to strings
        if (type.isAssignableFrom(String.class)) {
            // A single non-matching value is converted with toString, as in get, when a
            // String-compatible type is asked for.
            list.add(type.cast(value.toString()));
        } else {
            throw new ClassCastException(String.format("Record(\"%s\") list is not of type \"%s\", is \"%s\"",
                key, type.getSimpleName(), value.getClass().getSimpleName()));
        }

        return list;
    }

    public static <T> List<T> requireList(Record record, String key, Class<T> type) {
        List<T> list = getList(record, key, type);
        // Besides getList's errors, an empty result also throws, including a key that holds null.
        if (list.isEmpty()) {
            throw new NullPointerException(String.format("Record(\"%s\") list is empty", key));
        }
        return list;
    }
}
