/*
 * Checked exception for JSON parse and type-mismatch failures; the three-argument constructor
 * formats messages such as Wrong Token, expected "START_ARRAY" got "END_OBJECT".
 */
package welmevia.shared.json;

public class JsonParserException extends Exception {

  public JsonParserException() {
    super();
  }

  public JsonParserException(final String s) {
    super(s);
  }

  public JsonParserException(final String s, final Throwable throwable) {
    super(s, throwable);
  }

  public JsonParserException(final Throwable throwable) {
    super(throwable);
  }

  public JsonParserException(final String label, final Object expected, final Object got) {
    this(String.format("Wrong %s, expected \"%s\" got \"%s\"", label, expected, got));
  }
}
