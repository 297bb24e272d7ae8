package welmevia.shared.config;

/**
 * A checked error in the command line arguments; parseArgs returns its message.
 */
public class CmdLineException extends Exception {

    public CmdLineException(String message) {
        super(message);
    }
}
