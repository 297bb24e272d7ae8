/*
 * Fluent value matcher. A Switcher holds one input and at most one chosen result. Each when-style
 * call records its result only if no earlier call has matched, so the first match wins. Callers
 * create it with on(), may turn the input into a string with normalize, lower or trim before
 * matching, chain conditions, and then finish with otherwise or elseThrow.
 */
package welmevia.shared.util;

public class Switcher<I, R> {

    /**
     * Factory
     *
     * @param input value to switch on
     */
    public static <I,R> Switcher<I,R> on(I input, Class<R> type) {
        return new Switcher<I,R>(input);
    }

    /**
     * Returns a fresh Switcher, so any result already matched is dropped; call it before the
     * when-style checks. Example: "  Yes " becomes "yes", and a null input stays null.
     */
    public Switcher<String,R> normalize() {
        if (input == null) {
            return new Switcher(null);
        }
        return new Switcher(input.toString().trim().toLowerCase());
    }

    public Switcher<String,R> lower() {
        if (input == null) {
            return new Switcher(null);
        }
        return new Switcher(input.toString().toLowerCase());
    }

    public Switcher<String,R> trim() {
        if (input == null) {
            return new Switcher(null);
        }
        return new Switcher(input.toString().trim());
    }

    private Switcher(I input) {
        this.input = input;
    }

    /**
     * A null result is stored as null, which counts as no match, so later conditions can still
     * fire.
     */
    public Switcher<I,R> when(I test, R result) {
        if (this.result == null) {
            if (input == null ? test == null : input.equals(test)) {
                this.result = result;
            }
        }
        return this;
    }

    public Switcher<I,R> whenStartsWith(String test, R result) {
        if (this.result == null) {
            if ((input != null) && input.toString().startsWith(test)) {
                this.result = result;
            }
        }
        return this;
    }

    /**
     * Matches null or whitespace-only text such as "   ".
     */
    public Switcher<I,R> whenEmpty(R result) {
        if (this.result == null) {
            if ((input == null) || (input.toString().trim().length() == 0)) {
                this.result = result;
            }
        }
        return this;
    }

    public R otherwise(R result) {
        if (this.result == null) {
            return result;
        } else {
            return this.result;
        }
    }

    public R elseThrow(String label) {
        if (result == null) {
            throw new IllegalArgumentException(String.format("%s: bad input %s", label, input));
        }
        return result;
    }

    private final I input;

    private R result = null;
}
