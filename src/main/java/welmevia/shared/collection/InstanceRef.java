/*
 * A Ref that holds one instance fixed at construction and returns it from every get call.
 */
package welmevia.shared.collection;

public class InstanceRef<T> implements Ref<T> {

    public static <T> Ref<T> wrap(T instance) {
        return new InstanceRef<>(instance);
    }

    private final T instance;

    public InstanceRef(T instance) {
        this.instance = instance;
    }

    @Override
    public T get() {
        return instance;
    }
}
