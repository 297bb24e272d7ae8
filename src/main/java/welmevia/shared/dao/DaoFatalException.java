/*
 * Unchecked DAO failure extending RuntimeException directly. The cause-only constructor copies the
 * cause's message, so that cause must not be null.
 */
package welmevia.shared.dao;

public class DaoFatalException extends RuntimeException {
    public DaoFatalException() {
    }

    public DaoFatalException(String message) {
        super(message);
    }

    public DaoFatalException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoFatalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
