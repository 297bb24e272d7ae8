/*
 * A one-argument callback from A1 to T that may throw any exception.
 */
package welmevia.shared.functor;

public interface Fn1<A1,T>
{
    public T invoke(A1 p1) throws Exception;
}
