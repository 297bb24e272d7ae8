/*
 * Walks a Jackson token stream without building the whole tree. The factories create a parser and
 * advance it to the first token, and the constructor notes whether that token opens an object or
 * an array. moveToNext then steps field by field or element by element, skipping any nested
 * container the caller did not read. readObject, readArray and readNode make child cursors on the
 * same parser.
 */
package welmevia.shared.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import welmevia.shared.io.InputStreamSource;
import welmevia.shared.io.IoUtil;
import welmevia.shared.util.Closable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class JsonParserNode implements Closable {

  private final static Logger log = Logger.getLogger(JsonParserNode.class);

  /**
   * If creating the parser or reading its first token fails, the stream is closed here; otherwise
   * the node keeps it and closes it in close.
   */
  public static JsonParserNode fromStream(final InputStreamSource message) throws IOException {
    final InputStream stream = message.openInputStream();
    final JsonParserNode node;
    try {
      node = fromParser(JacksonUtil.getJsonFactory().createParser
          (stream));
    } catch (final IOException e) {
      IoUtil.close(stream);
      throw e;
    }
    node.stream = stream;
    return node;
  }

  public static JsonParserNode fromString(final String input) throws IOException {
    return fromParser(JacksonUtil.getJsonFactory().createParser(input));
  }

  /**
   * Moving to the first token lets the constructor detect START_OBJECT or START_ARRAY.
   */
  public static JsonParserNode fromParser(final JsonParser parser) throws IOException {
    parser.nextToken();
    return new JsonParserNode(parser);
  }

  public final JsonParser parser;

  private InputStream stream = null;
  /**
   * True while the parser still sits on the opening token, so the first moveToNext does not try to
   * skip a value.
   */
  private boolean isFirst = false;
  private final boolean objectFlag;
  private final boolean arrayFlag;
  /**
   * For a scalar node, moveToNext returns true once and false after that.
   */
  private boolean done = false;
  private String currentFieldName = null;

  private JsonParserNode(final JsonParser parser) {
    this.parser = parser;
    if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
      objectFlag = true;
      arrayFlag = false;
      isFirst = true;
    } else if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
      isFirst = true;
      objectFlag = false;
      arrayFlag = true;
    } else {
      objectFlag = false;
      arrayFlag = false;
    }

  }

  /**
   * A failure closing the parser is logged, not thrown. Clearing stream stops a second close from
   * closing it again.
   */
  @Override
  public void close() {
    try {
      parser.close();
    } catch (final IOException e) {
      log.warn("error on close", e);
    }
    if (stream != null) {
      IoUtil.close(stream);
      stream = null;
    }
  }


  /**
   * Fixed at construction, unlike isObject, which looks at the current token.
   */
  public boolean isNodeObject() {
    return objectFlag;
  }

  public boolean isNodeArray() {
    return arrayFlag;
  }

  public boolean isArray() {
    return parser.getCurrentToken() == JsonToken.START_ARRAY;
  }

  public boolean isObject() {
    return parser.getCurrentToken() == JsonToken.START_OBJECT;
  }

  public boolean isString() {
    return parser.getCurrentToken() == JsonToken.VALUE_STRING;
  }

  public boolean isBoolean() {
    return parser.getCurrentToken() == JsonToken.VALUE_FALSE
        || parser.getCurrentToken() == JsonToken.VALUE_TRUE;
  }

  public boolean isNull() {
    return parser.getCurrentToken() == JsonToken.VALUE_NULL;
  }

  public boolean isInteger() {
    return parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT;
  }

  public boolean isFloat() {
    return parser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT;
  }

  /**
   * Null before the first field, and always null outside object mode.
   */
  public String getFieldName() throws IOException {
    return currentFieldName;
  }

  /**
   * A previous value still on START_OBJECT or START_ARRAY is read whole to get past it. For
   * {"a":{"b":1},"c":2}, the first call stops on a's START_OBJECT. If the caller does not read it,
   * the second call consumes {"b":1} and stops on c's value. Returns false on the closing token.
   */
  public boolean moveToNext() throws IOException, JsonParserException {
    try {
      if (objectFlag) {
        if (!isFirst) {
          if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            getObject();
          } else if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            getArray();
          }
        }
        isFirst = false;

        //complete the object
        if (parser.nextToken() == JsonToken.END_OBJECT) {
          return false;
        }

        if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
          throw new JsonParserException("Token", JsonToken.FIELD_NAME, parser
              .getCurrentToken());
        }
        currentFieldName = parser.getCurrentName();

        parser.nextToken();
        return true;
      }
      if (arrayFlag) {
        if (!isFirst) {
          if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            getObject();
          } else if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            getArray();
          }
        }
        isFirst = false;
        if (parser.nextToken() == JsonToken.END_ARRAY) {
          return false;
        }
        return true;
      }
      if (done) {
        return false;
      }
      done = true;
      return true;
    } catch (final JsonParseException ex) {
      throw new JsonParserException(ex);
    }
  }

  /**
   * These getters read whatever token the parser is on, so call them after moveToNext has
   * positioned it on a value of that kind.
   */
  public Boolean getBoolean() throws IOException {
    return parser.getBooleanValue();
  }

  public String getString() throws IOException {
    return parser.getText();
  }

  public Long getLong() throws IOException {
    return parser.getLongValue();
  }

  public Integer getInteger() throws IOException {
    return parser.getIntValue();
  }

  public Float getFloat() throws IOException {
    return parser.getFloatValue();
  }

  public Double getDouble() throws IOException {
    return parser.getDoubleValue();
  }

  public JsonObject getObject() throws JsonParserException, IOException {
    return JsonObject.fromJsonParser(parser);
  }

  /**
   * asObject, asArray and extract all pass the parser at its current token to Json.deserialize.
   */
  public Json asObject() throws JsonParserException, IOException {
    return Json.deserialize(parser);
  }

  public JsonArray getArray() throws JsonParserException, IOException {
    return JsonArray.fromJsonParser(parser);
  }

  public Json asArray() throws JsonParserException, IOException {
    return Json.deserialize(parser);
  }

  public Json extract() throws JsonParserException, IOException {
    return Json.deserialize(parser);
  }

  /**
   * The child shares this parser, and once it has stepped to END_OBJECT the parent's next
   * moveToNext finds nothing to skip. Closing the child closes the shared parser.
   */
  public JsonParserNode readObject() throws JsonParserException {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new JsonParserException("Token", JsonToken.START_OBJECT, parser.getCurrentToken());
    }
    return new JsonParserNode(parser);
  }

  public JsonParserNode readArray() throws JsonParserException {
    if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
      throw new JsonParserException("Token", JsonToken.START_ARRAY, parser.getCurrentToken());
    }
    return new JsonParserNode(parser);
  }

  /**
   * Makes no token check; on a scalar token the child steps exactly once.
   */
  public JsonParserNode readNode() {
    return new JsonParserNode(parser);
  }
}
