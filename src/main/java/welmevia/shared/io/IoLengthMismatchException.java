/*
 * Checked IOException subtype with the four usual constructors; only its type sets it apart from
 * other I/O failures.
 */
package welmevia.shared.io;

import java.io.IOException;

public class IoLengthMismatchException extends IOException {
    public IoLengthMismatchException() {
    }

    public IoLengthMismatchException(String s) {
        super(s);
    }

    public IoLengthMismatchException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public IoLengthMismatchException(Throwable throwable) {
        super(throwable);
    }
}
