/*
 * Converts between the SModel tree and JSON text using the org.json library. serialize walks the
 * model with serializeItem, turning maps into JSONObject, lists into JSONArray and dates into
 * either a date string or a millisecond count, then renders the result compact or indented by two
 * spaces. deserialize trims the input and short-circuits blank text, the literal null and non-JSON
 * text; otherwise it tokenizes the text and rebuilds models with deserializeItem. Both flags are
 * fixed at construction, so a different configuration needs a new instance.
 */
package welmevia.shared.serialization;

import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelBoolean;
import welmevia.shared.node.SModelDate;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelMap;
import welmevia.shared.node.SModelNumber;
import welmevia.shared.node.SModelString;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.FatalException;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Json2Syntax implements SerializerSyntax {
  public static final String NAME = "json";
  private static final String KEY_TYPE = "@type";
  private static final String TYPE_DATE = "date";
  private static final String KEY_VALUE = "@value";
  private final boolean prettyPrint;
  /**
   * When true, dates are written as the string from DateUtil.toStringISO8601; when false, as the
   * millisecond count from Date.getTime, for example 0 for the Java epoch.
   */
  private final boolean useIso8601Date;

  /**
   * Defaults to compact output with string dates.
   */
  public Json2Syntax() {
    this(false, true);
  }

  public Json2Syntax(boolean prettyPrint, boolean useIso8601Date) {
    this.prettyPrint = prettyPrint;
    this.useIso8601Date = useIso8601Date;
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
   * Returns a new instance rather than changing this one, since both flags are final; the date
   * setting is carried over.
   */
  public Json2Syntax withPrettyPrint() {
    return new Json2Syntax(true, useIso8601Date);
  }

  @Override
  public String serialize(SModel node) {
    try {
      Object value = serializeItem(node);
      // A top-level string is quoted and escaped by JSONObject.quote; numbers, booleans and
      // JSONObject.NULL fall to the last branch and render through toString, so a null model
      // yields the text null.
      if (value instanceof String) {
        return JSONObject.quote(value.toString());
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
        // Dates are written as a bare string or number with no type tag, and deserializeItem only
        // builds an SModelDate from the tagged @type/@value object form, so these come back as
        // SModelString or SModelNumber.
        if (useIso8601Date) {
          return DateUtil.toStringISO8601(((SModelDate)model).getValue());
        }
        return ((SModelDate)model).getValue().getTime();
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
    // Blank input and the literal null both map to SModel.NULL.
    if (input.length() == 0 || "null".equals(input)) {
      return SModel.NULL;
    }

    char c = input.charAt(0);
    // Text that does not start with an object, array or string opener is kept verbatim, so 42 or
    // true become SModelString("42") and SModelString("true"), not a number or boolean.
    if ('{' != c && '[' != c && '"' != c) {
      return new SModelString(input);
    }

    JSONTokener tokener = new JSONTokener(input);
    try {
      Object obj = tokener.nextValue();
      return deserializeItem(obj);
    } catch (JSONException e) {
      // JSON syntax errors surface as TransformException carrying only the parser's message.
      throw new TransformException(e.getMessage());
    }
  }

  private SModel deserializeItem(Object item) throws JSONException, TransformException {
    if (item == null || item == JSONObject.NULL) {
      return SModel.NULL;
    }
    if (item instanceof JSONObject) {
      JSONObject json = (JSONObject)item;
      // optString returns an empty string when @type is absent, so objects without a type tag, or
      // with a blank one, become plain maps.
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
        // getString throws JSONException when @value is missing, which deserialize turns into
        // TransformException.
        String value = json.getString(KEY_VALUE);
        Date date = DateUtil.fromString(value);
        return new SModelDate(date);
      }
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
    // The numeric class chosen by the tokener is wrapped unchanged.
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
