/*
 * Signals a command-line option used in the wrong form: a flag given a value, or a value option
 * given none. The message is built from those facts, and the getters return the option name, the
 * raw argument and the option's description.
 */
package welmevia.shared.config;

public class BadCmdLineOptionException extends CmdLineException {

    private String optionName;
    private String arg;
    private String desc;

    public BadCmdLineOptionException(String optionName, String arg, boolean isFlag, String desc){
        super(String.format("%s \"%s\" in \"%s\" %s",
                isFlag ? "Flag" : "Option",
                optionName,
                arg,
                isFlag ? "did not expect value" : "expected value"));
        this.optionName = optionName;
        this.arg = arg;
        this.desc = desc;
    }

    public String getOptionName(){
        return this.optionName;
    }

    public String getCmdLineArg(){
        return this.arg;
    }

    public String getOptionDescription(){
        return this.desc;
    }
}
