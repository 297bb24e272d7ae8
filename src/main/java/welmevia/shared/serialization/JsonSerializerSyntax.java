/*
 * Converts between the SModel tree and JSON text, and also between plain Java values (maps,
 * iterables, strings, integers, booleans) and JSON. serialize and deserialize are paired for
 * dates: a date model is written as an object tagged with @type date and its string value in
 * @value, and that exact shape is read back into an SModelDate. serializeSimple writes JSON text
 * straight into a StringBuilder without the SModel layer, while desializeSimple parses through
 * deserialize and then flattens the model into maps, lists and scalars. Pretty printing is fixed
 * per instance.
 */
package welmevia.shared.serialization;

import welmevia.shared.collection.Iterables;
import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelBoolean;
import welmevia.shared.node.SModelDate;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelMap;
import welmevia.shared.node.SModelNumber;
import welmevia.shared.node.SModelString;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonSerializerSyntax implements SerializerSyntax {
  public static final String NAME = "json";
  private static final String KEY_TYPE = "@type";
  private static final String TYPE_DATE = "date";
  private static final String KEY_VALUE = "@value";
  private final boolean prettyPrint;

  public JsonSerializerSyntax() {
    this(false);
  }

  public JsonSerializerSyntax(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  @Override
  public MimeType getMimeType() {
    return MimeType.APPLICATION_JSON;
  }

  @Override
  public String getShortName() {
    return NAME;
  }

  /**
   * Builds a new instance; the receiver keeps its own setting because the field is final.
   */
  public JsonSerializerSyntax setPrettyPrint(boolean enable) {
    return new JsonSerializerSyntax(enable);
  }

  public String serializeSimple(Object obj) {
    StringBuilder builder = new StringBuilder();
    serializeSimple(builder, obj);
    return builder.toString();
  }

  /**
   * Appends depth first with no whitespace; for a LinkedHashMap {a=[1, true], b=null} the output
   * is {"a":[1,true],"b":null}. Integer is the only number class accepted, so a Long or Double
   * reaches the last branch and throws IllegalArgumentException.
   */
  public void serializeSimple(StringBuilder builder, Object obj) {
    if (obj == null) {
      builder.append("null");
    } else if (obj instanceof String) {
      builder.append(JSONObject.quote((String)obj));
    } else if (obj instanceof Integer) {
      builder.append(obj);
    } else if (obj instanceof Boolean) {
      builder.append(obj);
    } else if (obj instanceof Map) {
      Map map = (Map)obj;
      builder.append("{");
      boolean isFirst = true;
      for (Object part : map.entrySet()) {
        // The isFirst flag puts a comma before every entry but the first, so no trailing comma is
        // written.
        if (!isFirst) {builder.append(",");}
        Map.Entry entry = (Map.Entry)part;
        builder.append(JSONObject.quote(String.valueOf(entry.getKey())));
        builder.append(":");
        serializeSimple(builder, entry.getValue());
        isFirst = false;
      }
      builder.append("}");
    } else if (Iterables.isIterable(obj)) {
      builder.append("[");
      boolean isFirst = true;
      for (Object item : Iterables.iterate(obj)) {
        if (!isFirst) {builder.append(",");}
        serializeSimple(builder, item);
        isFirst = false;
      }
      builder.append("]");
    } else {
      throw new IllegalArgumentException("Unhandled object: " + obj);
    }
  }

  /**
   * Input goes through deserialize first, so its short-circuits apply: unquoted text such as 42
   * comes back as the String "42".
   */
  public Object desializeSimple(String input) throws TransformException {
    SModel model = deserialize(input);
    return desializeSimple(model);
  }

  /**
   * Number models become whatever getIntegerValue returns, map order follows the model's entry
   * order through LinkedHashMap, and a date model reaches the final branch and throws
   * IllegalArgumentException unless it reports isNull.
   */
  public Object desializeSimple(SModel model) {
    if (model == null || model.isNull()) {
      return null;
    } else if (model instanceof SModelNumber) {
      return ((SModelNumber)model).getIntegerValue();
    } else if (model instanceof SModelString) {
      return ((SModelString)model).getStringValue();
    } else if (model instanceof SModelBoolean) {
      return ((SModelBoolean)model).getValue();
    } else if (model instanceof SModelMap) {
      SModelMap mapModel = (SModelMap)model;
      Map map = new LinkedHashMap<>(mapModel.size());
      for (SModelMap.Entry item : mapModel.entries()) {
        map.put(item.getKey(), desializeSimple(item.getModel()));
      }
      return map;
    } else if (model instanceof SModelList) {
      SModelList listModel = (SModelList)model;
      List list = new ArrayList<>(listModel.size());
      for (SModel item : listModel) {
        list.add(desializeSimple(item));
      }
      return list;
    } else {
      throw new IllegalArgumentException("Unhandled model: " + model);
    }
  }

  @Override
  public String serialize(SModel node) {
    try {
      Object value = serializeItem(node);
      if (value instanceof String) {
        // A top-level string is quoted with StringUtil.quote; other scalars and JSONObject.NULL
        // render through toString.
        return StringUtil.quote(value.toString());
      } else if (value instanceof JSONObject) {
        JSONObject obj = (JSONObject)value;
        if (prettyPrint) {
          return obj.toString(2);
        } else {
          return obj.toString();
        }
      } else if (value instanceof JSONArray) {
        JSONArray obj = (JSONArray)value;
        if (prettyPrint) {
          return obj.toString(2);
        } else {
          return obj.toString();
        }
      } else {
        return value.toString();
      }
    } catch (JSONException ex) {
      throw new FatalException(ex);
    }
  }

  @SuppressWarnings("ConstantConditions")
  private Object serializeItem(SModel model) throws JSONException {
    if (model == null) {
      return null;
    }
    try {
      if (model instanceof SModelMap) {
        JSONObject container = new JSONObject();
        for (SModelMap.Entry entry : ((SModelMap)model).entries()) {
          Object value = serializeItem(entry.getModel());
          container.put(entry.getKey(), value);
        }
        return container;
      } else if (model instanceof SModelList) {
        JSONArray array = new JSONArray();
        for (SModel element : (SModelList)model) {
          Object value = serializeItem(element);
          array.put(value);
        }
        return array;
      } else if (model instanceof SModelDate) {
        // This tagged shape is what the TYPE_DATE branch of deserializeItem reads back, keeping
        // date round trips intact.
        JSONObject container = new JSONObject();
        container.put(KEY_TYPE, TYPE_DATE);
        container.put(KEY_VALUE, ((SModelDate)model).getStringValue());
        return container;
      } else if (model.isNull()) {
        return JSONObject.NULL;
      } else {
        return model.toRaw();
      }
    } catch (NullPointerException ex) {
      throw new NullPointerException("model has null element: " + model);
    }
  }

  @Override
  public SModel deserialize(String input) throws TransformException {
    input = input == null ? "" : input.trim();
    // Only blank input maps to SModel.NULL; the literal null fails the opener check below and
    // becomes SModelString("null").
    if (input.length() == 0) {
      return SModel.NULL;
    }

    char c = input.charAt(0);
    // Text not starting with {, [ or " is kept verbatim, so true becomes SModelString("true")
    // rather than a boolean.
    if ('{' != c && '[' != c && '"' != c) {
      return new SModelString(input);
    }

    JSONTokener tokener = new JSONTokener(input);
    try {
      Object obj = tokener.nextValue();
      return deserializeItem(obj);
    } catch (JSONException e) {
      throw new TransformException(e.getMessage());
    }
  }

  private SModel deserializeItem(Object item) throws JSONException, TransformException {
    if (item == null || item == JSONObject.NULL) {
      return SModel.NULL;
    }
    if (item instanceof JSONObject) {
      JSONObject json = (JSONObject)item;
      // optString yields an empty string when @type is absent, so untagged objects become plain
      // maps.
      String type = json.optString(KEY_TYPE);
      if (type == null || type.trim().length() == 0) {
        SModelMap map = new SModelMap();
        Iterator it = json.keys();
        while (it.hasNext()) {
          String key = it.next().toString();
          Object value = json.get(key);
          SModel model = deserializeItem(value);
          map.put(key, model);
        }
        return map;
      }
      if (type.equals(TYPE_DATE)) {
        // The @value string is handed to SModelDate as is; a tagged object lacking @value makes
        // getString throw JSONException, which deserialize turns into TransformException.
        String value = json.getString(KEY_VALUE);
        return new SModelDate(value);
      }
      // A non-blank @type other than date is rejected rather than read as a map, so a map model
      // carrying its own @type entry is not read back as a map.
      throw new TransformException(String.format("Unknown type \"%s\"", type));
    }
    if (item instanceof JSONArray) {
      JSONArray array = (JSONArray)item;
      SModelList list = new SModelList();
      for (int i = 0; i < array.length(); i++) {
        Object value = array.get(i);
        SModel model = deserializeItem(value);
        list.add(model);
      }
      return list;
    }
    if (item instanceof Number) {
      Number number = (Number)item;
      return new SModelNumber(number);
    }
    if (item instanceof String) {
      return new SModelString((String)item);
    }
    if (item instanceof Boolean) {
      return new SModelBoolean((Boolean)item);
    } else {
      throw new TransformException("Unkown type " + item.getClass());
    }
  }
}
