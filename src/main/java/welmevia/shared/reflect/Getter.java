/*
 * Reads a value of type T from an instance of type I.
 */
package welmevia.shared.reflect;

public interface Getter<I, T> {
    T getProperty(I instance);
}
