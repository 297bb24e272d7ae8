/*
 * Checked exception for annotated-string errors, offering the four usual constructors that pass
 * message and cause to Exception.
 */
package welmevia.shared.annotatedstring;

public class StringAnnotationException extends Exception {

  public StringAnnotationException() {
    super();
  }

  public StringAnnotationException(String message) {
    super(message);
  }

  public StringAnnotationException(String message, Throwable cause) {
    super(message, cause);
  }

  public StringAnnotationException(Throwable cause) {
    super(cause);
  }

}
