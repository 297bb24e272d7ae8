/*
 * Carries a method's return value as text, using the StringSerializer that the context's
 * serialization manager supplies for the declared return type. The server sets status 200 and, for
 * a non-null result, writes the serialized string with its content type. When the response isOk,
 * the client reads the body as a string and deserializes it back into an object.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.IoUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.DeserializeException;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.serialization.old.StringSerializer;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Uses a StringSerializer to serialize/deserialize objects
 */
public class RmiSerializedResultModel implements RmiResultModel {
    private final StringSerializer serializer;
    private final Class type;

    public RmiSerializedResultModel(RmiContext context, Method method) {
        this.type = method.getReturnType();
        // The serializer is looked up once, here, and reused on every call. It is chosen by the
        // method's declared return type, not by the runtime class of a result.
        this.serializer = context.getSerializationManager().requireSerializer(type);
    }

    @Override
    public boolean isApplicable(HttpResponse response) {
        return response.isOk();
    }

    @Override
    public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws IOException, DeserializeException {
        String responseMessage = response.getMessageAsString();
        return serializer.deserialize(responseMessage);
    }

    @Override
    public Class getHandledType() {
        return type;
    }

    @Override
    public void serverHandleResponse(Object result, RmiResponse response) throws IOException {
        // The status is set before the null checks. A null result, or a result the serializer
        // turns into null, therefore yields a 200 with no body and no content type.
        response.setStatusCode(200);
        if (result == null) {
            return;
        }
        SerializedString resultStr = serializer.serialize(result);
        if (resultStr == null) {
            return;
        }
        response.setContentType(resultStr.getContentType());
        IoUtil.writeString(response.openOutputStream(), resultStr.getString());
    }

    @Override
    public String toString() {
        return String.format("ResponseMessage <- %s (Serialized) (ResponseHandler 200-299)", type.getSimpleName());
    }
}
