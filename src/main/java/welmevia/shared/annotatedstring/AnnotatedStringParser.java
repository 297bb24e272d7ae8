/*
 * Splits a string into a subject and a series of "@name" or "@name(value)" annotations, then
 * expands aliases. parse(String) collects the annotations in order. Each annotation whose name is
 * a defined alias is replaced by the annotations parsed from its template, and the others are kept
 * as they are. Everything goes into one map keyed by name, so a later annotation or expansion with
 * the same name overwrites an earlier one.
 */
package welmevia.shared.annotatedstring;

import welmevia.shared.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AnnotatedStringParser {

  private final Map<String, String> aliases = new HashMap<String, String>(10);

  public AnnotatedStringParser defineAlias(String name, String template) {

    if (name.startsWith("@")) {
      name = name.substring(1);
    }

    aliases.put(name, template);
    return this;
  }

  public AnnotatedString parse(String input) {

    List<StringAnnotation> annotations = new LinkedList<StringAnnotation>();

    String subject = parse(input, annotations);

    Map<String, StringAnnotation> annMap = new HashMap<String, StringAnnotation>(annotations.size());

    for (StringAnnotation annotation : annotations) {

      String template = aliases.get(annotation.getName());

      if (template != null) {
        processTemplate(annotation, template, annMap);
      } else {
        annMap.put(annotation.getName(), annotation);
      }

    }

    return new AnnotatedString(input, subject, annMap);
  }

  private void processTemplate(StringAnnotation source, String template ,Map<String, StringAnnotation> annMap) {

    List<StringAnnotation> newAnnotations = new LinkedList<StringAnnotation>();
    // Only the template's annotations are used; any subject text before its first "@" is
    // discarded.
    parse(template, newAnnotations);

    for (StringAnnotation annotation : newAnnotations) {

      if (annotation.getValue() != null) {
        // Only a value that is exactly "$value" takes the original annotation's value. A longer
        // value containing it is left as written.
        if (annotation.getValue().equals("$value")) {
          //special, '$value' -> the original annotation value
          annotation = new StringAnnotation(annotation.getName(), source.getValue());
        }
        else if (annotation.getValue().indexOf("$$") > -1) {
          // For example, "a$$b" becomes "a$b".
          String newValue = StringUtil.replaceSimple(annotation.getValue(), "$$", "$");
          annotation = new StringAnnotation(annotation.getName(), newValue);
        }
      }
      annMap.put(annotation.getName(), annotation);
    }

  }

  private String parse(String input, List<StringAnnotation> anns) {

    String subject;
    int pos;

    if (input == null) {
      return null;
    }

    {
      //find the first @
      int startPos = 0;
      subject = null;

      while (true) { //look for single @ signs, ignore @@

        pos = input.indexOf('@', startPos);

        // With no single "@", the whole input is returned unchanged as the subject, "@@" pairs
        // included, and no annotations are added.
        if (pos < 0 || pos + 1 == input.length()) {
          //end loop if no more @s, or an @ sign is last char
          return input;
        }

        // "@@" is an escaped at-sign, so the search resumes after the pair.
        if (input.charAt(pos + 1) == '@') {
          startPos = pos + 2;
        } else {
          break; //found a single @
        }

      }

      // Example "Ann@@x @to(a b) @y": the first single "@" is at index 7, so the subject is
      // "Ann@@x " trimmed to "Ann@@x" and unescaped to "Ann@x". parseAnn then yields to="a b" and
      // y with a null value.
      subject = input.substring(0, pos);
      // startPos points at the "@" itself; parseAnn steps past it on its first increment.
      startPos = pos;
      subject = subject.trim();
      subject = StringUtil.replaceSimple(subject, "@@", "@");

      parseAnn(input, startPos, anns);
    }

    return subject;

  }

  private void parseAnn(String input, int startPos, List<StringAnnotation> anns) {

    int endPos = 0;
    int spacePos = 0;

    while (true) {

      startPos++;

      String name;
      String value = null; //if there are no vals

      int paramPos = input.indexOf('(',  startPos);
      spacePos = StringUtil.indexOfAny(input, " \t\n\r", startPos);

      if (spacePos < 0) spacePos = input.length();

      // A "(" counts only when it comes before the next whitespace. "@x (y)" gives name "x" with
      // no value, and "(y)" is skipped because it holds no "@".
      if (paramPos < 0 || paramPos >= spacePos) {
        //no params, it's easy
        name = input.substring(startPos, spacePos);
        endPos = spacePos;
      } else {
        //params
        name = input.substring(startPos, paramPos);
        // The value runs to the next ')' (or the end of input), spaces included and with no
        // nesting: "@to(a b)" gives value "a b".
        int endParam = input.indexOf(')', paramPos + 1);
        if (endParam < 0) endParam = input.length();
        value = input.substring(paramPos + 1, endParam);
        endPos = endParam + 1;
      }

      anns.add(new StringAnnotation(name, value));

      if (endPos == input.length()) {
        return; //reached the end
      }

      // Text between one annotation and the next "@" is skipped. If no further "@" appears,
      // parsing stops.
      startPos = input.indexOf('@', endPos);

      if (startPos < 0) {
        return;
      }

    }

  }

}
