package welmevia.shared.collection;

/**
 * A value together with whether the operation that gave it succeeded.
 */
public class Result<E> {
    private final E value;
    private final boolean successful;

    public Result(E value, boolean successful) {
        this.value = value;
        this.successful = successful;
    }

    public E get() {
        return value;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
