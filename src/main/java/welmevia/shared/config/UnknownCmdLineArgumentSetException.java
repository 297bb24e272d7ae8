/*
 * Command line error carrying how many arguments were left unmatched; a count of 3 gives the
 * message Unexpected number of Command Line Args: 3.
 */
package welmevia.shared.config;

public class UnknownCmdLineArgumentSetException extends CmdLineException {

    private int remainingArgs;

    public UnknownCmdLineArgumentSetException(int remainingArgs) {
        super(String.format("Unexpected number of Command Line Args: %d", remainingArgs));
        this.remainingArgs = remainingArgs;
    }

    public int getRemainingArgCount(){
        return remainingArgs;
    }
}
