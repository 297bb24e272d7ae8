package welmevia.shared.json;

/***
 * A JsonNode.
 */
public interface JsonNode {

  public String serialize();

  public boolean isNull();

  public <T> T asType(final Class<T> type) throws JsonParserException;

  public default String asString() throws JsonParserException {
    return asType(String.class);
  }

  public default Boolean asBoolean() throws JsonParserException {
    return asType(Boolean.class);
  }

  public default Long asLong() throws JsonParserException {
    return asType(Long.class);
  }

  public default Integer asInteger() throws JsonParserException {
    final Long l = asLong();
    return l == null ? null : l.intValue();
  }

  public default Double asDouble() throws JsonParserException {
    return asType(Double.class);
  }

  public default Float asFloat() throws JsonParserException {
    final Double d = asDouble();
    return d == null ? null : d.floatValue();
  }

  /***
   * The default implementation is to return an new empty object, this does two things:
   * 1) allows chaining to obtain fields in a single statement
   * 2) allows fields to be added to a Json object that was originality missing (null).
   * @return The supplied value or empty Object if the actual values is missing.
   * @throws JsonParserException
   */
  public default JsonObject asObject() throws JsonParserException {
    final JsonObject obj = asType(JsonObject.class);
    if (obj == null) {
      return new JsonObject();
    }
    return obj;
  }

  /***
   * The default implementation is to return an new empty array, this does two things:
   * 1) allows chaining to obtain fields in a single statement
   * 2) allows fields to be added to a Json array that was originality missing (null).
   * @return The supplied value or empty array if the actual values is missing.
   * @throws JsonParserException
   */
  public default JsonArray asArray() throws JsonParserException {
    final JsonArray arr = asType(JsonArray.class);
    if (arr == null) {
      return new JsonArray();
    }
    return arr;
  }
}
