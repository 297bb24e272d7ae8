/*
 * Immutable value-matching chain: each on or onNull returns a new Case carrying the first matching
 * result, and once a result is set later tests are skipped. A null result counts as no match, so
 * later cases can still apply; with(2).on(1, "a").on(2, "b").otherwise("z") gives "b".
 */
package welmevia.shared.util;

public class Case<T> {
    private final Object input;
    private final T result;

    static public <T> Case<T> with(final Object input) {
        return new Case<>(input, null);
    }

    public Case(final Object input, T result) {
        this.input = input;
        this.result = result;
    }

    public Case<T> on(Object test, T newResult) {
        if (result != null) return this;
        if (input != null && input.equals(test)) {
            return new Case<>(input, newResult);
        }
        return this;
    }
    public Case<T> onNull(T newResult) {
        if (result != null) return this;
        if (input == null) {
            return new Case<>(input, newResult);
        }
        return this;
    }

    public T otherwise(T defValue) {
        if (result != null) {
            return result;
        }
        return defValue;
    }

    public T eval() {
        return result;
    }
}
