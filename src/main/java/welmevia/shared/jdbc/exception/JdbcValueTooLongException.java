package welmevia.shared.jdbc.exception;

/**
 * Thrown exception related to value violation of maximum length constrain
 *
 */
public class JdbcValueTooLongException extends JdbcValueException {


    /**
     * The only constructor takes a message, so no cause can be attached.
     */
    public JdbcValueTooLongException(String full) {

        super(full);
    }
}
