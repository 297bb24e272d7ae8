/*
 * Command line error for an option not allowed in an argument; it keeps the option name and the
 * argument text, both also placed in the message.
 */
package welmevia.shared.config;

public class UnknownCmdLineOptionException extends CmdLineException {

    private String name;
    private String arg;

    public UnknownCmdLineOptionException(String name, String arg) {
        super(String.format("Option \"%s\" is not expected in \"%s\"", name, arg));
        this.name = name;
        this.arg = arg;
    }

    public String getOptionName(){
        return name;
    }
    public String getCmdLineArg(){
        return arg;
    }

}
