package welmevia.shared.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;

/**
 * At a minimum, implementers are required to create an Output stream
 * from possibly existing property values such as file name,
 * database fields, and possibly metadata
 */
public interface OutputStreamSource {
    /**
     * Shared source whose every open returns NullOutputStream.INSTANCE.
     */
    OutputStreamSource NULL = new OutputStreamSource() {
        @Override
        public OutputStream openOutputStream() throws IOException {
            return NullOutputStream.INSTANCE;
        }
    };


    OutputStream openOutputStream() throws IOException;
}
