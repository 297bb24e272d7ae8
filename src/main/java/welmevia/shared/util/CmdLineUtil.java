/*
 * Command-line helpers that copy arguments into a list, pull options out of it and read lines from
 * standard input.
 */
package welmevia.shared.util;

import welmevia.shared.collection.MultiValueMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CmdLineUtil
{
    public static List<String> toList(String[] args)
    {
        // A mutable copy, so extractOptionsAny can remove entries from it.
        return new ArrayList<>(Arrays.asList(args));
    }

    /**
     * Each argument starting with "-" has its leading dashes trimmed, is split at "=" into key and
     * value, is stored in the map and is removed from args; other arguments stay in order.
     */
    public static MultiValueMap<String,String> extractOptionsAny(List<String> args)
    {
        MultiValueMap<String, String> options = new MultiValueMap<>();
        Iterator<String> it = args.iterator();
        while (it.hasNext())
        {
            String arg = it.next();
            if (arg.startsWith("-"))
            {
                arg = SString.wrap(arg).trimHead("-").trimHead("-").toString();
                String key = SString.wrap(arg).head("=",1, true).toString();
                String value = SString.wrap(arg).tail("=",1,false).toStringOrEmpty();
                options.put(key,value);
                it.remove();
            }
        }
        return options;
    }

    /**
     * One reader over System.in shared by all callers; readLine returns null at end of input.
     */
    public static BufferedReader INPUT = new BufferedReader(new InputStreamReader(System.in));
    public static String readLine() throws IOException {
        return INPUT.readLine();
    }
}
