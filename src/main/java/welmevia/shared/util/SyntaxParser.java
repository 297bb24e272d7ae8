/*
 * Declares an empty class with no fields or methods.
 */
package welmevia.shared.util;

public class SyntaxParser {
}
