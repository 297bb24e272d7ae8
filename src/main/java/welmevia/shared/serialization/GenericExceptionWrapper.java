package welmevia.shared.serialization;

import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

/**
 * A wrapper for generic exceptions when serializing.
 * <p>Keeps the class name and the message of the wrapped exception, so that it can be passed
 * through the serializer and compared with the original exception type afterwards.
 */
@Serialize
public class GenericExceptionWrapper extends Exception {
  /**
   * Holds the fully qualified name of the wrapped exception's class, which isSame compares
   * against.
   */
  private final String exceptionClassName;

  @Serialize
  public static GenericExceptionWrapper deserialize(SNodeMap data) throws TransformException {
    String classname = data.get("type").deserialize(String.class);
    String message = data.get("message").deserialize(String.class);
    return new GenericExceptionWrapper(classname, message);
  }

  public GenericExceptionWrapper(String exceptionClassName, String message) {
    // The message is stored as "className:message". serialize splits off the part after the first
    // ':' to get the original message back.
    super(exceptionClassName + ":" + StringUtil.ifNull(message));
    this.exceptionClassName = exceptionClassName;
  }

  public boolean isSame(Class<? extends Throwable> exType) {
    // Exact name match only, so a subclass or superclass of the wrapped type never counts as the
    // same.
    return exType.getName().equals(exceptionClassName);
  }

  public String getWrappedClassName() {
    return exceptionClassName;
  }

  @Serialize
  public SNodeMap serialize(SNodeBuilder builder) throws TransformException {
    SNodeMap data = builder.newMap();
    data.put("type", exceptionClassName);
    // Strips the "className:" prefix so deserialize does not add it a second time.
    data.put("message", StringUtil.ifEmptyNull(StringUtil.tail(getMessage(), ":", 1)));
    return data;
  }
}
