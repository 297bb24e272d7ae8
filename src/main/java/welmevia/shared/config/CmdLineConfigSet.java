/*
 * Turns a program's main arguments into key/value settings held locally, layered in front of
 * another ConfigSet when one is passed in. Callers first declare flags, valued options and either
 * positional argument sets or one catch-all variable, then call processArgs, or parseArgs to get
 * the error text instead of an exception. ArgsProcessor walks the array recursively and writes
 * into the shared config map, which the ConfigSet lookups read through getLocal and
 * containsLocalKey. Missing values can then be prompted for on the console, and getHelpFull
 * renders the declarations as usage text.
 */
package welmevia.shared.config;

import welmevia.shared.collection.StringMap;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import jline.ConsoleReader;

public class CmdLineConfigSet extends ConfigSet {
/*
 * This class is to act as a processor of the String[] arguments of a java program's main method.
 *
 * Three types of arguments are handled:
 *   flags        -v
 *   options      --repository=sample.grid --provider=jdo
 *   or           -p jdo
 *   positionals  sample.grid this_file.txt
 *
 * All arguments are processed, so the offset of the positional arguments
 * is fixed regardless of the number of options/flags.
 */

    private final Map<String,String> config = new StringMap<String>().setCaseInsensitive(false);
    /**
     * Declaration order, used for help output and for lookup by config name; shortMap and longMap
     * index the same Option objects for parsing. A repeated short char or long name replaces the
     * earlier map entry, while the list keeps both.
     */
    private final List<Option> options = new ArrayList<Option>(10);
    private final Map<Character, Option> shortMap = new HashMap<Character,Option>();
    private final Map<String,Option> longMap = new HashMap<String,Option>();
    /**
     * Positional sets keyed by how many names they hold. As a TreeMap it lists them by ascending
     * count in help, and a second set with the same count replaces the first.
     */
    private final Map<Integer,PositionArgSet> posSetMap = new TreeMap<Integer,PositionArgSet>();
    /**
     * When set, all positional arguments are joined into this one key and posSetMap is not
     * consulted.
     */
    private String allArgsVar = null;
    private String allArgsDesc = null;

    //----------------------------------------------------------------
    // Constructor

    public CmdLineConfigSet(){

    }

    public CmdLineConfigSet(ConfigSet configSet){
        super(configSet);
    }

    //----------------------------------------------------------------
    // Configuration for parsing command line

    public void defineFlag(char c, String longForm, String configName, String desc){
        // Flags take no value; when one is present, "1" is stored under configName.
        defineOption(c,longForm,configName,true,desc);
    }

    public void defineFlag(char c, String longForm, String desc){
        // This form uses the long name as the config key.
        defineOption(c, longForm, longForm, true, desc);
    }

    public void defineOption(char c, String longForm, String configName, String desc){
        defineOption(c,longForm,configName,false,desc);
    }

    public void defineOption(char c, String longForm, String desc){
        defineOption(c,longForm,longForm,false,desc);
    }

    /**
     * Registers the same Option under its short char, under its long name and in the ordered list.
     */
    private void defineOption(char c, String longForm, String configName, boolean isFlag, String desc) {
        Option o = new Option(c,longForm,configName,isFlag, desc);
        this.shortMap.put(c,o);
        this.longMap.put(longForm, o);
        this.options.add(o);
    }

    public void defineArgSet(String desc, String... names) {
        PositionArgSet ps = new PositionArgSet(desc,names);
        // Keyed by arity, because the set is chosen at parse time by the number of trailing
        // arguments. Example: defineArgSet("copy","src","dst") matches exactly two positionals.
        this.posSetMap.put(names.length,ps);
    }

    public void defineVarArg(String desc, String name) {
        // Rejects a catch-all after positional sets have been defined, and rejects a second
        // catch-all.
        if(this.posSetMap.isEmpty() == false)
            throw new IllegalStateException("Cannot both have positional args and all args");
        if(this.allArgsVar != null)
            throw new IllegalStateException("Already defined");
        this.allArgsVar = name; 
        this.allArgsDesc = desc; 
    }

    //----------------------------------------------------------------
    
    private Option getOption(String name) {
        // Linear search by config name rather than long form, because prompts are keyed by config
        // name; returns null when no option maps to the key.
        for(Option o : this.options) {
            if(o.configName.equals(name))
                return o;
        }
        return null;
    }

    //----------------------------------------------------------------

    public void processArgs(String[] args) throws UnknownCmdLineOptionException, BadCmdLineOptionException, UnknownCmdLineArgumentSetException {
        // Each call uses a fresh processor, but results accumulate in config, so a second call
        // adds to or overwrites earlier values.
        ArgsProcessor p = new ArgsProcessor();
        p.start(args);
    }

    //----------------------------------------------------------------
    
    /*
     * Same as processArgs but no exception is thrown
     */
    public String parseArgs(String[] args) {
        // Returns null on success, or the message of any CmdLineException, such as an unknown
        // option or an unmatched positional count.
        try{
            processArgs(args);
        }catch(CmdLineException ex) {
            return ex.getMessage();
        }
        return null;
    }

    //----------------------------------------------------------------
    
    public String requestInputIfMissing(String key) {
        // Only this set's own keys count, so a value present further down the chain still triggers
        // the prompt.
        if(isKeyPresent(key) == false) {
            Option option = getOption(key);
            // This logic is so that the desc isn't printed twice when it matches the longForm
            if(option != null) {
                if(option.longForm.equals(option.desc) == false){
                    System.out.println(option.desc);
                }
            }

            Scanner scanner = new Scanner(System.in);

            // Prompts under the long form when an option maps to the key, otherwise under the raw
            // key, and repeats until a non-blank line arrives; the line is stored untrimmed.
            while(true) {
                String value;
                if(option == null) {
                    System.out.printf("%s:",key);
                    value = scanner.nextLine();
                }else{
                    System.out.printf("%s:",option.longForm);
                    value = scanner.nextLine();
                }

                if(value.trim().equals("") == false) {
                    this.config.put(key,value);
                    break;
                }
            }
        }
        // Returns the locally stored value; when the key was already present, no prompt is shown.
        return this.config.get(key);
    }

    //----------------------------------------------------------------
    
    public String requestPasswordIfMissing(String key) {
        if(isKeyPresent(key) == false) {
            Option option = getOption(key);

            if(option != null && option.longForm.equals(option.desc) == false){
                System.out.println(option.desc);
            }
            while(true) {
                System.out.printf("%s:",option == null ? key : option.longForm);

                String value = "";
                try {
                    // Reads with '*' as the jline mask character; a new reader is built for each
                    // attempt.
                    value = new ConsoleReader().readLine(new Character('*'));
                }catch (IOException ex) {
                    // On a console read failure the error is printed, nothing is stored, and
                    // whatever is held locally, possibly null, is returned.
                    System.out.printf("%n%s:%s%n", ex.getClass().getSimpleName(), ex.getMessage());
                    return this.config.get(key);
                }

                if(value.trim().equals("") == false) {
                    this.config.put(key,value);
                    break;
                }
            }
        }
        return this.config.get(key);
    }

    //----------------------------------------------------------------
    
    public String getHelpFull() {
        StringBuilder help = new StringBuilder();
        // Options appear in declaration order with their short form, long form, config key and
        // description; valued options show both value syntaxes.
        if(this.options.isEmpty() == false) {
            help.append("Options:\n");
            for(Option o : this.options) {
                String line;

                if(o.isFlag)
                    line = String.format("  -%s --%s: %s%n  %s%n%n", o.shortForm, o.longForm, o.configName, o.desc);
                else
                    line = String.format("  -%s value | --%s=value: %s%n  %s%n%n", o.shortForm, o.longForm, o.configName, o.desc);
                help.append(line);
            }
        }
        if(this.posSetMap.isEmpty() == false || this.allArgsVar != null) {
            help.append("USAGE:\n");
            // A catch-all variable, if defined, gives the only usage line; otherwise there is one
            // line per positional set, in ascending name count.
            if(this.allArgsVar != null) {
                String line = String.format("  java -jar $JAR %s%n  %s%n%n", this.allArgsVar, this.allArgsDesc);
                help.append(line);
            }else{
                for(PositionArgSet ps : this.posSetMap.values()) {
                    String nameSet = StringUtil.join(ps.configNames," ");
                    String line = String.format("  java -jar $JAR %s%n  %s%n%n", nameSet, ps.desc);
                    help.append(line);
                }
            }
        }
        
        return help.toString();
    }

    //----------------------------------------------------------------

    @Override
    protected Collection<String> getLocalKeys() {
        // These three overrides expose the parsed map to the ConfigSet lookup chain.
        return this.config.keySet();
    }

    @Override
    protected String getLocal(String key) {
        return this.config.get(key);
    }

    @Override
    public boolean containsLocalKey(String key) {
        return this.config.containsKey(key);
    }

    @Override
    public String getName() {
        // This name is what toString returns and what debug logging prints as a property's source.
        return "CmdLine";
    }

    /**
     * One declared flag or option; isFlag decides whether a value is consumed and which help
     * syntax is shown.
     */
    private static class Option {
        private char shortForm;
        private String longForm;
        private String configName;
        private boolean isFlag;
        private String desc;
        private Option(char c, String longForm, String configName, boolean isFlag, String desc){
            this.shortForm = c;
            this.longForm = longForm;
            this.configName = configName;
            this.isFlag = isFlag;
            this.desc = desc;
        }
    }

    /**
     * One positional arity, whose names are filled in order starting from the first positional
     * argument.
     */
    private static class PositionArgSet {
        private String[] configNames;
        private String desc;
        private PositionArgSet(String desc, String[] names){
            this.desc = desc;
            this.configNames = names;
        }
    }

    /**
     * Each step handles the argument at pos and recurses on the next one. The first bare argument,
     * or the one after a lone - or --, ends option parsing, and every remaining argument is then
     * positional.
     */
    private class ArgsProcessor {
        
        private void start(String[] args) throws UnknownCmdLineOptionException, BadCmdLineOptionException, UnknownCmdLineArgumentSetException {
            _start(0,args);
        }
        
        private void _start(int pos, String[] args) throws UnknownCmdLineOptionException, BadCmdLineOptionException, UnknownCmdLineArgumentSetException {
            // Reaching the end with no positional arguments returns without consulting posSetMap,
            // so no arity check is made then.
            if(pos == args.length)
                return;
            String arg = args[pos];
            if(arg.startsWith("-"))
                _firstDash(pos,args);
            else
                _posArgs(pos,args);
        }

        private void _firstDash(int pos, String[] args) throws UnknownCmdLineOptionException, BadCmdLineOptionException, UnknownCmdLineArgumentSetException {
            String arg = args[pos];
            // A lone "-" is consumed, and everything after it is positional even if it starts with
            // a dash.
            if(arg.length() == 1) {
                _posArgs(pos+1,args);
                return;
            }
            if(arg.charAt(1) == '-') {
                _secondDash(pos,args);
                return;
            }

            // Now we break down the string into potentially multiple single character command names.
            for(int i = 1; i < arg.length(); i++) {
                char c = arg.charAt(i);

                Option o = CmdLineConfigSet.this.shortMap.get(c);
                if(o == null)
                    throw new UnknownCmdLineOptionException("" +c, arg);

                // A value option is accepted only as the last char of a bundle with another
                // argument after it. Example: with v a flag and p a valued option,
                // {"-vp","jdo","f"} stores "1" for v and "jdo" for p, then handles "f" at position
                // 2; "-pv" throws because p is not last.
                boolean couldHaveValue = i+1 == arg.length() && (pos+1 < args.length);
                if(o.isFlag || couldHaveValue) {
                    if(o.isFlag){
                        CmdLineConfigSet.this.config.put(o.configName,"1");
                    }else{
                        // The next argument is taken verbatim as the value, even if it starts with
                        // a dash, and the recursion below skips past it.
                        pos++;
                        CmdLineConfigSet.this.config.put(o.configName,args[pos]);
                    }
                }else{
                    // The short char is reported as the option name, with the whole bundle as the
                    // argument.
                    throw new BadCmdLineOptionException("" + o.shortForm, arg, o.isFlag, o.desc);
                }
            }
            _start(pos+1, args);
        }
        
        private void _secondDash(int pos, String[] args) throws UnknownCmdLineOptionException, BadCmdLineOptionException, UnknownCmdLineArgumentSetException {
            String arg = args[pos];
            // A lone "--" ends option parsing in the same way as a lone "-".
            if(arg.length() == 2) {
                _posArgs(pos+1,args);
                return;
            }

            // The text after "--" is split at "=" into a name and a value; with no "=", the
            // argument is read as a flag.
            String optionStr = StringUtil.chopFront(arg,"--");
            String optionName = StringUtil.head(optionStr,"=",1,true);
            String optionValue = StringUtil.tail(optionStr,"=",1,false);

            boolean isFlag = optionStr.contains("=") == false;

            Option o = CmdLineConfigSet.this.longMap.get(optionName);
            if(o == null) {
                throw new UnknownCmdLineOptionException(optionName, arg);
            }

            // An "=" on a flag, or a missing one on a valued option, is rejected. Example:
            // "--provider" for a valued option throws, while "--provider=jdo" stores "jdo".
            if(o.isFlag ^ isFlag) { // mismatch state on either flag or isFlag  (like xor)
                throw new BadCmdLineOptionException(o.longForm, arg, o.isFlag, o.desc);
            } else if(isFlag) {
                CmdLineConfigSet.this.config.put(o.configName,"1");
            } else {
                CmdLineConfigSet.this.config.put(o.configName,optionValue);
            }
            _start(pos+1,args);
        }
        
        private void _posArgs(int pos, String[] args) throws UnknownCmdLineArgumentSetException {
            // Everything from pos on counts, so the set chosen must match the exact number of
            // trailing arguments.
            int remainingArgs = args.length - pos;
            if(CmdLineConfigSet.this.allArgsVar != null) {
                // The catch-all joins the remaining arguments with single spaces, so the
                // boundaries between them are lost: {"a","b c"} becomes "a b c".
                String value = StringUtil.join(Arrays.asList(args).subList(pos,args.length)," ");
                CmdLineConfigSet.this.config.put(CmdLineConfigSet.this.allArgsVar, value);
            }else {
                // Having no set of exactly that size is an error; with sets for 1 and 3 names, two
                // trailing arguments throw.
                PositionArgSet ps = CmdLineConfigSet.this.posSetMap.get(remainingArgs);
                if(ps == null)
                    throw new UnknownCmdLineArgumentSetException(remainingArgs);
                for(int i = 0; i < ps.configNames.length; i++)
                    CmdLineConfigSet.this.config.put(ps.configNames[i], args[pos+i]);
            }
        }
    }
}
