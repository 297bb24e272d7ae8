package welmevia.shared.collection;

import java.util.Arrays;

/**
 * A fixed list of values, equal to another tuple holding equal values in the same order, so it
 * can serve as a map key. Tuples order by their values in turn, null first; a shorter tuple that
 * matches the start of a longer one comes first.
 */
public class Tuple implements Comparable<Tuple> {
    private final Object[] values;

    public Tuple(Object... values) {
        this.values = values;
    }

    public Object[] toArray() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tuple)) return false;
        return Arrays.deepEquals(values, ((Tuple) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Tuple other) {
        int length = Math.min(values.length, other.values.length);
        for (int i = 0; i < length; i++) {
            Object left = values[i];
            Object right = other.values[i];
            if (left == right) continue;
            if (left == null) return -1;
            if (right == null) return 1;
            int result = ((Comparable<Object>) left).compareTo(right);
            if (result != 0) return result;
        }
        return Integer.compare(values.length, other.values.length);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
