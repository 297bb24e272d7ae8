/*
 * Unchecked wrapper for a cause. isA tests the cause's type, and throwIf rethrows the cause as
 * that type or returns this, so a caller can write throw e.throwIf(IOException.class).
 */
package welmevia.shared.reflect;

public class CheckedException extends RuntimeException {

    public CheckedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public CheckedException(Throwable throwable) {
        super(throwable);
    }

    public boolean isA(Class<? extends Throwable> type) {
        return type.isInstance(getCause());
    }

    public <E extends Throwable> CheckedException throwIf(Class<E> type) throws E {
        if (isA(type)) {
            throw type.cast(getCause());
        }
        return this;
    }
}
