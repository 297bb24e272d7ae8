/*
 * A yes/no test on one value; the rest of this package combines these tests.
 */
package welmevia.shared.predicate;

public interface Predicate<T> {
    boolean matches(T test);
}
