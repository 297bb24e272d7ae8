/*
 * Factory that wraps an already open OutputStream as a message whose length and content type can
 * be set.
 */
package welmevia.shared.io;

import java.io.OutputStream;

public class OutputStreamMessages {
    public static OutputStreamWrappedMessage fromStream(OutputStream stream) {
        return new OutputStreamWrappedMessage(stream);
    }
}
