package welmevia.shared.annotatedstring;

/**
 * One named annotation of an AnnotatedString; value is null when the annotation has none.
 */
public class StringAnnotation {

  private final String name;
  private final String value;

  public StringAnnotation(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
