/*
 * Mutable holder whose setValue passes each value through a RefModifier before storing it. The
 * default constructor uses a no-op modifier, while onNull builds its modifier from the given
 * fallback and stores that fallback at once.
 */
package welmevia.shared.collection;

public class ValueRef<T> implements MutableRef<T> {
    public static <T> ValueRef<T> newInstance(T item) {
        return new ValueRef<T>().setValue(item);
    }

    public static <T> ValueRef<T> wrap(T item) {
        // Same as newInstance.
        return newInstance(item);
    }

    public static <T> ValueRef<T> onNull(T onNullValue) {
        final ValueRef<T> ref = new ValueRef<T>(RefModBuilder.onNull(onNullValue));
        ref.setValue(onNullValue);
        return ref;
    }

    private final RefModifier<T> modifier;
    private T value;

    public ValueRef() {
        this(RefModBuilder.noop());
    }

    public ValueRef(RefModifier<T> modifier) {
        this.modifier = modifier;
    }

    public ValueRef<T> setValue(T value) {
        this.value = modifier.processValue(value);
        return this;
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "null" : String.valueOf(value);
    }
}
