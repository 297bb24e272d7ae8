/*
 * Contract for turning a response model into an output message with a given MIME type, and for
 * naming the serializer syntax used for arguments.
 */
package welmevia.shared.rest;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.MimeType;
import welmevia.shared.node.SModel;
import welmevia.shared.serialization.SerializerSyntax;

import java.io.IOException;

/**
 * Implementations convert models into output messages
 *
 */
public interface RestSyntax {
    InputStreamMessage output(SModel response) throws IOException;

    MimeType getMimeType();

    SerializerSyntax getSyntaxForArgs();
}
