/*
 * Checked exception for tokens that no scheme accepts; only code in this package can create one.
 */
package welmevia.shared.password;

public class PasswordException extends Exception {

    PasswordException(String msg) {
        super(msg);
    }

    PasswordException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
