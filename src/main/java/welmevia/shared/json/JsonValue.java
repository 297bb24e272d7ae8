/*
 * Wraps one JSON value of any kind in an immutable holder and converts it between three forms: a
 * Jackson token stream, the SNode tree used by the serialization layer, and JSON text. The
 * readers, fromJsonParser and deserialize, map each source kind to a held Boolean, String, Long,
 * Double, JsonArray or JsonObject, and map absence to the shared NULL instance. The writers and
 * asType branch on the held object's runtime class. The constructor turns Integer into Long and
 * Float into Double, which keeps those branches and type checks narrow.
 */
package welmevia.shared.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import welmevia.shared.node.SModelBoolean;
import welmevia.shared.node.SModelNumber;
import welmevia.shared.node.SModelString;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.serialization.Serialize;
import welmevia.shared.transform.TransformException;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Container for a JSON value (number, string, boolean, null, array or object)
 */
@Serialize
public final class JsonValue implements JsonNode {
    /**
     * Parses the parser's current token and returns it wrapped in a JsonValue
     * (arrays and objects are wrapped as JsonArray / JsonObject values)
     *
     *
     * @param parser is the Jackson JSON parser
     * @return the fully parsed node
     *
     * @throws IOException if there is an unexpected parser error
     * @throws JsonParserException if the current token is not supported
     */
    public static JsonValue fromJsonParser(JsonParser parser) throws IOException, JsonParserException {
        JsonValue node;
        JsonToken token = parser.getCurrentToken();
        // Integer tokens become Long and float tokens become Double, so a parsed 3 is held as 3L.
        // A null current token, as before any token has been read, makes this switch throw
        // NullPointerException instead of reaching default.
        switch (token) {
            case VALUE_TRUE:
            case VALUE_FALSE:
                node = new JsonValue(parser.getBooleanValue());
                break;

            case VALUE_STRING:
                node = new JsonValue(parser.getText());
                break;

            case VALUE_NUMBER_FLOAT:
                node = new JsonValue(parser.getDoubleValue());
                break;

            case VALUE_NUMBER_INT:
                node = new JsonValue(parser.getLongValue());
                break;

            case VALUE_NULL:
                node = NULL;
                break;

            case START_ARRAY:
                JsonArray arr = JsonArray.fromJsonParser(parser);
                node = new JsonValue(arr);
                break;

            case START_OBJECT:
            // An embedded object token is read through the same path as a literal object.
            case VALUE_EMBEDDED_OBJECT:
                JsonObject nested = JsonObject.fromJsonParser(parser);
                node = new JsonValue(nested);
                break;

            // Tokens that cannot start a value, such as a field name or an end marker, land here.
            default:
                throw new JsonParserException("Unexpected Token:" + parser.getCurrentToken());
        }

        return node;
    }

    @Serialize
    public static JsonValue deserialize(SNode node) throws TransformException {
        // A missing node and a node marked null both give NULL, so callers always get a JsonValue
        // back and never a null reference.
        if (node != null && !node.isNull()) {
            Object value;
            if (node.isMap()) {
                value = JsonObject.deserialize((SNodeMap) node);
            } else if (node.isList()) {
                value = JsonArray.deserialize((SNodeList) node);
            } else if (node.getModel() instanceof SModelBoolean) {
                value = node.deserialize(Boolean.class);
            } else if (node.getModel() instanceof SModelString) {
                value = node.deserialize(String.class);
            } else if (node.getModel() instanceof SModelNumber) {
                SModelNumber number = (SModelNumber) node.getModel();
                // Integral numbers stay Long and all others become Double, which matches what
                // fromJsonParser produces for int and float tokens.
                if (number.isLongValue()) {
                    value = number.getLongValue();
                } else {
                    value = number.getDoubleValue();
                }
            } else {
                throw new TransformException("Unsupport Type: " + node.getModel().getClass().getSimpleName() + " Value:" + node);
            }
            return new JsonValue(value);
        } else {
            return NULL;
        }
    }

    @Serialize
    public SNode serialize(SNodeBuilder builder) throws TransformException {
        return builder.newValue(value);
    }

    public static final JsonValue NULL = new JsonValue(null);

    private final Object value;

    /**
     * Constructor; Integer values are stored as Long, Float values as Double
     *
     * @param value
     */
    public JsonValue(Object value) {
        if (value instanceof Integer) {
            // Widening here lets asType(Long.class) succeed for values built from an Integer. A
            // Float becomes the Double with the same binary value, so 0.1f is held as
            // 0.10000000149011612.
            this.value = new Long(((Integer) value).intValue());
        } else if (value instanceof Float) {
            this.value = new Double(((Float) value).floatValue());
        } else {
            this.value = value;
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        if (value == null) {
            return "null";
        }

        return value.toString();
    }

    /**
     * @see welmevia.shared.json.JsonNode#serialize()
     */
    @Override
    public String serialize() {
        if (value == null) {
            return "null";
        }

        // Nested containers render themselves; only scalars reach the Jackson generator below,
        // which supplies string quoting and escaping.
        if (value instanceof JsonArray) {
            return ((JsonArray) value).serialize();
        }

        if (value instanceof JsonObject) {
            return ((JsonObject) value).serialize();
        }

        StringWriter writer = new StringWriter();
        try {
            JsonGenerator generator = JacksonUtil.getJsonFactory().createGenerator(writer);
            if (value instanceof String) {
                generator.writeString((String) value);

            } else if (value instanceof Number) {
                // Numbers are written from their toString text, so Long 5 gives 5 and Double 1.0
                // gives 1.0.
                generator.writeNumber(value.toString());

            } else if (value instanceof Boolean) {
                generator.writeBoolean(((Boolean) value).booleanValue());

            } else {
                throw new IllegalStateException("Unsupported Type: <" + value.getClass().getSimpleName() + ">");

            }
            // The generator buffers its output, so without this flush the writer would still be
            // empty when it is read below.
            generator.flush();


        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unexpected Jackson Error", e);

        } catch (IOException e) {
            throw new IllegalStateException("Unexpected Jackson Error", e);

        }

        return writer.getBuffer().toString();
    }

    /**
     * @see welmevia.shared.json.JsonNode#isNull()
     */
    @Override
    public boolean isNull() {
        return (value == null);
    }

    /**
     * @return true if a non-null value is held
     */
    public boolean hasValue() {
        return value != null;
    }

    /**
     * @param <T>
     * @param type
     * @return the value as the requested type, or null if no value is held
     * @throws JsonParserException if the value is not of the requested type
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T asType(Class<T> type) throws JsonParserException {
        if (value == null) {
            return null;

        } else if (String.class.equals(type)) {
            // Any held value converts to String, so Long 42 gives "42" and a JsonArray gives its
            // toString text.
            return (T) String.valueOf(value);

        } else if (Integer.class.equals(type)) {
            // Integer requests go through Long because the constructor never keeps an Integer. A
            // Long outside int range keeps only its low 32 bits, so 4294967297 becomes 1. A held
            // Double fails the Long check with JsonParserException.
            Long l = asType(Long.class);
            return l == null ? null : type.cast(l.intValue());

        } else if (!(type.isInstance(value))) {
            throw new JsonParserException(String.format("Type mismatch, expected <%s> found <%s>",
                    type.getSimpleName(), value.getClass().getSimpleName()));

        } else {
            return type.cast(value);

        }
    }
}
