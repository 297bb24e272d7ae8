/*
 * Reports the factory type and opens a Factory by name.
 */
package welmevia.shared.util;

public interface FactorySource<T> {
    Class getFactoryType();
    Factory<T> open(String name);
}
