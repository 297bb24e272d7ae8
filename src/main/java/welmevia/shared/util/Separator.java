/*
 * Hands out a separator for building a joined list: the first getNext call returns an empty
 * string, later calls return the given text, and reset starts over.
 */
package welmevia.shared.util;

public class Separator {

    private final String str;
    private boolean isFirst = true;

    public Separator(String str) {
        this.str = str;
    }

    public String getNext() {
        if (isFirst) {
            isFirst = false;
            return "";
        } else {
            return str;
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void reset() {
        isFirst = true;
    }

}
