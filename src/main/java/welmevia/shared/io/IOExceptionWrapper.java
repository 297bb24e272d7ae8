/*
 * IOException subclass whose constructors attach an arbitrary Exception as its cause through
 * initCause.
 */
package welmevia.shared.io;

import java.io.IOException;

public class IOExceptionWrapper extends IOException {
    public IOExceptionWrapper() {
    }

    public IOExceptionWrapper(String s) {
        super(s);
    }

    /**
     * The message stays null here.
     */
    public IOExceptionWrapper(Exception ex) {
        initCause(ex);
    }

    public IOExceptionWrapper(String s, Exception ex) {
        super(s);
        initCause(ex);
    }
}
