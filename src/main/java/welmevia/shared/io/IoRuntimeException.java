/*
 * Unchecked exception used in InputStreamMessages to rethrow I/O failures such as unsupported
 * encodings or stream read errors.
 */
package welmevia.shared.io;

public class IoRuntimeException extends RuntimeException {
    public IoRuntimeException() {
    }

    public IoRuntimeException(String s) {
        super(s);
    }

    public IoRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public IoRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
