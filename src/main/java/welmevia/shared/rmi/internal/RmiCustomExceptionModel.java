/*
 * Maps one exception type to a fixed HTTP status code in both directions. On the server,
 * serverHandleResponse sets that status and writes the exception, serialized with the context's
 * serializer for the type. On the client, a response carrying that status is rebuilt into an
 * exception and thrown. If rebuilding fails, a (String) constructor looked up once at construction
 * serves as the fallback.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.RmiProtocolException;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.serialization.old.StringSerializer;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class RmiCustomExceptionModel implements RmiExceptionModel {
  private final int statusCode;
  private final Class type;
  private final StringSerializer serializer;
  private final Constructor fromMessage;
  private static final ConstructorFinder FINDER = new ConstructorFinder().whereParameters(String.class);

  public RmiCustomExceptionModel(RmiContext context, Class<? extends Exception> type, int statusCode) {
    this.type = type;
    this.serializer = context.getSerializationManager().requireSerializer(type);
    this.statusCode = statusCode;

    // Null when the type declares no (String) constructor; clientHandleResponse then has no
    // fallback and reports a protocol error.
    this.fromMessage = FINDER.findFirst(type);
  }

  @Override
  public boolean isApplicable(HttpResponse response) {
    return response.getResponseCode() == statusCode;
  }

  @Override
  public Class getHandledType() {
    return type;
  }

  @Override
  public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws Exception {
    String responseMessage = response.getMessageAsString();
    Exception toThrow;

    try {
      if (StringUtil.isEmpty(responseMessage)) {
        toThrow = (Exception) type.newInstance();
      } else {
        toThrow = (Exception) serializer.deserialize(responseMessage);
      }
    } catch (Exception ex) {
      //Fall back to the (String) constructor with the raw message
      if (fromMessage == null) {
        throw new RmiProtocolException("Unable to handle exception:" + type + "\nmessage:" + responseMessage);
      } else {
        toThrow = (Exception) fromMessage.newInstance(responseMessage);
      }
    }

    // A deserializer result of null ends here as a NullPointerException naming the type, rather
    // than throwing null.
    if (toThrow == null) {
      throw new NullPointerException("Could not contruct exception: " + type);
    }
    throw toThrow;
  }

  @Override
  public void serverHandleResponse(Object result, RmiResponse response) throws IOException {
    Exception ex = (Exception) result;

    response.setStatusCode(statusCode);
    SerializedString serialized = serializer.serialize(ex);
    InputStreamMessage message = InputStreamMessages.fromString(serialized.toString(), serialized.getContentType());
    IoUtil.copy(message, response);
  }

  @Override
  public String toString() {
    return String.format("RmiCustomException(%s %d)", getHandledType().getSimpleName(), statusCode);
  }
}
