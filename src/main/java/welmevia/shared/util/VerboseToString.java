/*
 * Declares a callback that appends a verbose text form to a caller-supplied buffer at a given
 * indent.
 */
package welmevia.shared.util;

public interface VerboseToString {

    void toStringVerbose(StringBuilder buffer, int indent);
}
