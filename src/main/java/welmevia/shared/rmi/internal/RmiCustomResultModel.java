/*
 * Carries a method result as a serialized body under a chosen status code. The server sets that
 * status and writes the result using the context's serializer for the type. The client recognizes
 * the status in isApplicable and deserializes the body text with the same serializer.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.serialization.old.StringSerializer;

import java.io.IOException;
import java.io.Serializable;

public class RmiCustomResultModel implements RmiResultModel, Serializable {
  private final Class type;
  private final int statusCode;
  private final StringSerializer serializer;

  public RmiCustomResultModel(RmiContext context, Class type, int statusCode) {
    this.type = type;
    this.statusCode = statusCode;
    this.serializer = context.getSerializationManager().requireSerializer(type);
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
    // Unlike the custom exception model there is no fallback: whatever body arrives, empty or not,
    // goes straight to the deserializer and any failure propagates to the caller.
    String responseMessage = response.getMessageAsString();
    return serializer.deserialize(responseMessage);
  }

  @Override
  public void serverHandleResponse(Object result, RmiResponse response) throws IOException {
    response.setStatusCode(statusCode);
    SerializedString serialized = serializer.serialize(result);
    InputStreamMessage message = InputStreamMessages.fromString(serialized.toString(), serialized.getContentType());
    IoUtil.copy(message, response);
  }

  @Override
  public String toString() {
    return String.format("ResponseMessage <- %s (Serialized) (ResponseHandler %d)", type.getSimpleName(), statusCode);
  }
}
