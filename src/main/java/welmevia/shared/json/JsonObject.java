/*
 * Models a JSON object as an insertion-ordered map from field names to JsonNode values. It can be
 * parsed from a string or Reader through the shared Jackson factory and JsonParserNode, read from
 * a parser on START_OBJECT, or rebuilt from an SNodeMap. serialize writes it back as compact JSON.
 * get never returns null, so field lookups can be chained.
 */
package welmevia.shared.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.serialization.Serialize;
import welmevia.shared.transform.TransformException;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

/***
 * A json object.
 */
@Serialize
public final class JsonObject extends LinkedHashMap<String, JsonNode> implements JsonNode {

  /**
   * Treats an empty object the same as a missing one.
   */
  public static boolean isNull(final JsonObject obj) {
    return obj == null || obj.isEmpty();
  }

  /**
   * JsonParserNode.fromParser moves to the first token, and getObject requires that token to be
   * START_OBJECT. Parse and I/O failures are rethrown as a javax.xml TransformerException.
   */
  public static JsonObject fromString(final String input) throws TransformerException {
    try {
      final JsonFactory jsonFactory = JacksonUtil.getJsonFactory();
      final JsonParserNode parserNode = JsonParserNode.fromParser(jsonFactory
          .createParser(input));
      return parserNode.getObject();
    } catch (final JsonParserException | IOException e) {
      throw new TransformerException(e);
    }
  }

  public static JsonObject fromReader(final Reader input) throws TransformerException {
    try {
      final JsonFactory jsonFactory = JacksonUtil.getJsonFactory();
      final JsonParserNode parserNode = JsonParserNode.fromParser(jsonFactory
          .createParser(input));
      return parserNode.getObject();
    } catch (final JsonParserException | IOException e) {
      throw new TransformerException(e);
    }
  }

  /**
   * Reads field name and value pairs until a token other than FIELD_NAME appears, and that token
   * must be END_OBJECT. A repeated key overwrites the earlier value but keeps the earlier
   * position, as LinkedHashMap does on re-insertion, so {"a":1,"b":2,"a":3} becomes a=3, b=2.
   */
  public static JsonObject fromJsonParser(final JsonParser parser)
      throws JsonParserException, IOException {
    try {
      if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
        throw new JsonParserException("Token", JsonToken.START_OBJECT, parser.getCurrentToken());
      }
      final JsonObject obj = new JsonObject();
      while (parser.nextToken() == JsonToken.FIELD_NAME) {
        final String fieldName = parser.getCurrentName();
        parser.nextToken();
        final JsonValue value = JsonValue.fromJsonParser(parser);
        obj.put(fieldName, value);
      }
      if (parser.getCurrentToken() != JsonToken.END_OBJECT) {
        throw new JsonParserException("Token", JsonToken.END_OBJECT, parser.getCurrentToken());
      }
      return obj;
    } catch (final JsonParseException ex) {
      throw new JsonParserException(ex);
    }
  }

  @Serialize
  public static JsonObject deserialize(final SNodeMap map) throws TransformException {
    final JsonObject object = new JsonObject();
    for (final SNodeMap.Entry entry : map.entries()) {
      final JsonValue value = JsonValue.deserialize(entry.getNode());
      object.put(entry.getKey(), value);
    }
    return object;
  }

  @Serialize
  public SNodeMap serialize(final SNodeBuilder builder) throws TransformException {
    final SNodeMap map = builder.newMap();
    for (final Map.Entry<String, JsonNode> entry : entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  /**
   * Keys are quoted and escaped by serializing them as JsonValue strings, so field a with value 1
   * gives {"a":1}, with no spaces.
   */
  @Override
  public String serialize() {
    final StringBuilder builder = new StringBuilder();
    builder.append("{");
    boolean isFirst = true;
    for (final Map.Entry<String, JsonNode> entry : entrySet()) {
      if (!isFirst) {
        builder.append(",");
      }
      isFirst = false;
      builder.append(new JsonValue(entry.getKey()).serialize()).append(":");
      builder.append(entry.getValue().serialize());
    }
    builder.append("}");
    return builder.toString();
  }

  @Override
  public boolean isNull() {
    return false;
  }

  @Override
  public <T> T asType(final Class<T> type) throws JsonParserException {
    if (type.equals(getClass())) {
      return type.cast(this);
    }
    throw new JsonParserException(String
        .format("Type mismatch, expected <%s> found <%s>", type.getSimpleName(), getClass()
            .getSimpleName()));
  }

  /***
   * @param name
   * @return true if a value is specified and not null.
   */
  public boolean hasValue(final String name) {
    return !get(name).isNull();
  }

  /**
   * Maps a missing key, or a key stored with a null value, to JsonValue.NULL. Use containsKey to
   * tell whether a key is present.
   */
  @Override
  public JsonNode get(final Object name) {
    final JsonNode value = super.get(name);
    if (value == null) {
      return JsonValue.NULL;
    }
    return value;
  }
}
