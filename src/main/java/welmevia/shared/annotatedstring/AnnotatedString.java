/*
 * Holds the raw input string, the subject text taken from before its annotations, and the
 * annotations keyed by name. equals and hashCode use only the raw source, so two instances built
 * from the same input compare equal.
 */
package welmevia.shared.annotatedstring;

import java.util.Collection;
import java.util.Map;

public class AnnotatedString {

  private final String source;
  private final String subject;
  private final Map<String, StringAnnotation> annotations;

  public AnnotatedString(String source, String subject, Map<String, StringAnnotation> annotations) {
    this.source = source;
    this.subject = subject;
    this.annotations = annotations;
  }

  public String getSubject() {
    return subject;
  }

  public boolean hasAnnotation(String name) {
    return annotations.containsKey(name);
  }

  public String getAnnotationValue(String name) {
    StringAnnotation annotation = getAnnotation(name);
    // Returns null both when the name is absent and when the annotation has no value.
    if (annotation == null) return null;
    return annotation.getValue();
  }

  public StringAnnotation getAnnotation(String name) {
    return annotations.get(name);
  }

  public Collection<StringAnnotation> getAnnotations() {
    return annotations.values();
  }

  /**
   * True when every annotation present is named in the arguments; listed names need not be
   * present. With annotations {a, b}, hasOnly("a", "b", "c") is true and hasOnly("a") is false.
   * With no annotations it is always true.
   */
  public boolean hasOnly(String... annotationNames) {

    for (String present : annotations.keySet()) {

      boolean found = false;

      for (String name : annotationNames) {
        if (present.equals(name)) {
          found = true;
          break;
        }
      }

      if (!found) {
        return false;
      }

    }

    return true;

  }

  public String getSource() {
    return source;
  }

  @Override
  public String toString() {
    return source;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AnnotatedString that = (AnnotatedString) o;
    if (!source.equals(that.source)) return false;


    return true;
  }

  @Override
  public int hashCode() {
    return source.hashCode();
  }
}
