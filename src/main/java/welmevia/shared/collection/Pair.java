/*
 * Holds two final fields that can be read directly or through the getters; equality and hashing
 * use both parts and tolerate nulls, and toString prints them as (first, second).
 */
package welmevia.shared.collection;

import java.util.Map;
import java.util.Objects;

/**
 * Two values held together. Equal when both parts are equal, so a pair can serve as a map key.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> newInstance(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public static <A, B> Pair<A, B> newInstance(Map.Entry<A, B> entry) {
        return new Pair<A, B>(entry.getKey(), entry.getValue());
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check ignores type parameters, so two pairs with equal parts are equal
        // whatever their declared types.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines both parts, so equal pairs always hash alike, which matches
        // equals.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
