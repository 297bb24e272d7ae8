/*
 * Holds one shared Jackson JsonFactory that the JSON classes use to create parsers.
 */
package welmevia.shared.json;

import com.fasterxml.jackson.core.JsonFactory;

public class JacksonUtil {

  public static final JsonFactory jsonFactory = new JsonFactory();

  public static JsonFactory getJsonFactory() {
    return jsonFactory;
  }

}
