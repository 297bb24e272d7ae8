/*
 * Callback that receives a loaded instance and returns the instance to keep in its place.
 */
package welmevia.shared.di;

public interface DiLoadListener<T> {

    public T onLoad(DiSession session, T instance) throws DiTransientException;
}
