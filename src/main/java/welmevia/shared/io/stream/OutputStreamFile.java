/*
 * Accepts content as an OutputFile target, a handed-over File, or a stream, each with a content
 * type.
 */
package welmevia.shared.io.stream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamFile {
    OutputFile toFile(String contentType) throws IOException;

    File fromFile(String contentType, File file) throws IOException;

    OutputStream openOutputStream(String contentType) throws IOException;
}
