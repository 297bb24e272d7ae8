/*
 * A no-argument callback that returns a value and may throw any exception.
 */
package welmevia.shared.functor;

public interface Fn0<T> {
    public T invoke() throws Exception;
}
