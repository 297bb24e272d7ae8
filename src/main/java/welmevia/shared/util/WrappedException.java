/*
 * Unchecked exception that carries another exception as its cause, so checked exceptions can pass
 * where they cannot be declared.
 */
package welmevia.shared.util;

public class WrappedException extends RuntimeException {

    /**
     * Never returns normally. It unwraps a WrappedException with a runtime cause, rethrows runtime
     * exceptions as they are, and wraps checked ones.
     */
    public static RuntimeException throwRuntime(Exception ex) {
        if (ex instanceof WrappedException) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            } else {
                throw (WrappedException) ex;
            }
        }
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        throw new WrappedException(ex);
    }

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
