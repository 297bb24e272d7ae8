/*
 * A callback that acts on the given input and returns nothing.
 */
package welmevia.shared.functor;

public interface Modifier<T>
{
    void modify(T input);
}
