/*
 * A no-argument yes/no test, usable as a lambda returning boolean.
 */
package welmevia.shared.util;

@FunctionalInterface
public interface Check {
    boolean allow();
}
