/*
 * Resolves command names against a fixed set of search paths, with the search itself done by
 * FileUtil.findPathAt.
 */
package welmevia.shared.util;

import org.apache.log4j.Logger;

/** Finds commands in a list of search paths separated by ',' or ';'.
 * */
public class CmdGenerator
{
    protected final String[] searchPaths;
    protected final static Logger log = Logger.getLogger(CmdGenerator.class);

    public CmdGenerator(final String searchPath) {
        // "a;b,c" becomes the three paths a, b and c.
        this.searchPaths = searchPath.split("[,;]");
    }


    public String findOtherCmd(String cmdName)
    {
        return find(cmdName);
    }

    public String find(String cmdName)
    {
        // The name is lowercased before the search, so "Ls" and "ls" find the same entry.
        cmdName = cmdName.toLowerCase();
        return FileUtil.findPathAt(this.searchPaths, cmdName);
    }
}
