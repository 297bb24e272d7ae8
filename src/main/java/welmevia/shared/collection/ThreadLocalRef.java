/*
 * Reference holding a separate value per thread; get returns null in any thread that has not set
 * one.
 */
package welmevia.shared.collection;

public final class ThreadLocalRef<T> implements MutableRef<T> {
    private ThreadLocal<T> threadvar = new ThreadLocal<T>();

    public ThreadLocalRef<T> setValue(T value) {
        threadvar.set(value);
        return this;
    }

    public T get() {
        return threadvar.get();
    }
}
