/*
 * Models a JSON array that holds its elements as JsonNode values. It can be read from a Jackson
 * token stream or rebuilt from an SNodeList, and serialize writes compact JSON text. The as...
 * methods convert every element to one Java type, throwing JsonParserException at the first
 * element that does not convert.
 */
package welmevia.shared.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.serialization.Serialize;
import welmevia.shared.transform.TransformException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Serialize
public final class JsonArray extends ArrayList<JsonNode> implements JsonNode {

  public static JsonArray from(final Object... values) throws TransformException {
    final JsonArray json = new JsonArray(values.length);
    for (final Object o : values) {
    }
    return json;
  }

  /**
   * Requires the parser to sit on START_ARRAY. Each step advances to the next element's first
   * token and hands it to JsonValue.fromJsonParser, stopping when the next token is END_ARRAY. For
   * [1,2] this yields two values and leaves the parser on the closing bracket. Jackson parse
   * errors are rewrapped as JsonParserException.
   */
  public static JsonArray fromJsonParser(final JsonParser parser)
      throws JsonParserException, IOException {
    try {
      if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
        throw new JsonParserException("Token", JsonToken.START_ARRAY, parser.getCurrentToken());
      }
      final JsonArray arr = new JsonArray();
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        final JsonValue value = JsonValue.fromJsonParser(parser);
        arr.add(value);
      }
      if (parser.getCurrentToken() != JsonToken.END_ARRAY) {
        throw new JsonParserException("Token", JsonToken.END_ARRAY, parser.getCurrentToken());
      }
      return arr;
    } catch (final JsonParseException ex) {
      throw new JsonParserException(ex);
    }
  }

  /**
   * Rebuilds the elements in list order through JsonValue.deserialize.
   */
  @Serialize
  public static JsonArray deserialize(final SNodeList list) throws TransformException {
    final JsonArray arr = new JsonArray(list.size());
    for (final SNode node : list) {
      arr.add(JsonValue.deserialize(node));
    }
    return arr;
  }

  @Serialize
  public SNodeList serialize(final SNodeBuilder builder) throws TransformException {
    final SNodeList list = builder.newList();
    for (final JsonNode value : this) {
      list.add(value);
    }
    return list;
  }

  /**
   * Joins element serializations with commas and no spaces: elements 1 and "a" give [1,"a"], and
   * an empty array gives [].
   */
  @Override
  public String serialize() {
    final StringBuilder builder = new StringBuilder();
    builder.append("[");
    boolean isFirst = true;
    for (final JsonNode value : this) {
      if (!isFirst) {
        builder.append(",");
      }
      isFirst = false;
      builder.append(value.serialize());
    }
    builder.append("]");
    return builder.toString();
  }

  public JsonArray(final int size) {
    super(size);
  }

  public JsonArray() {
    super();
  }

  @Override
  public String toString() {
    return serialize();
  }

  @Override
  public boolean isNull() {
    return false;
  }

  /**
   * Only an exact class match succeeds, so asking for List or Object also throws a type-mismatch
   * exception.
   */
  @Override
  public <T> T asType(final Class<T> type) throws JsonParserException {
    if (type.equals(getClass())) {
      return type.cast(this);
    }
    throw new JsonParserException(String
        .format("Type mismatch, expected <%s> found <%s>", type.getSimpleName(), getClass()
            .getSimpleName()));
  }

  public List<String> asStrings() throws JsonParserException {
    final List<String> list = new ArrayList<String>(size());
    for (final JsonNode value : this) {
      list.add(value.asType(String.class));
    }
    return list;
  }

  /**
   * Asks each element for Integer directly through asType, not through JsonNode.asInteger, which
   * would read a Long and narrow it.
   */
  public List<Integer> asIntegers() throws JsonParserException {
    final List<Integer> list = new ArrayList<Integer>(size());
    for (final JsonNode value : this) {
      list.add(value.asType(Integer.class));
    }
    return list;
  }

  public List<Long> asLongs() throws JsonParserException {
    final List<Long> list = new ArrayList<Long>(size());
    for (final JsonNode value : this) {
      list.add(value.asLong());
    }
    return list;
  }

  /**
   * Goes through asFloat, which reads each element as a Double and narrows it, keeping null as
   * null.
   */
  public List<Float> asFloats() throws JsonParserException {
    final List<Float> list = new ArrayList<Float>(size());
    for (final JsonNode value : this) {
      list.add(value.asFloat());
    }
    return list;
  }

  public List<Double> asDoubles() throws JsonParserException {
    final List<Double> list = new ArrayList<Double>(size());
    for (final JsonNode value : this) {
      list.add(value.asDouble());
    }
    return list;
  }

  /**
   * asObject replaces a null result from asType with a new empty JsonObject, so this list never
   * holds null.
   */
  public List<JsonObject> asObjects() throws JsonParserException {
    final List<JsonObject> list = new ArrayList<JsonObject>(size());
    for (final JsonNode value : this) {
      list.add(value.asObject());
    }
    return list;
  }
}
