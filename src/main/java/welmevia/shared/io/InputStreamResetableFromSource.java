/*
 * Supplies streams to InputStreamResetableWrapper from a source: the first open always reaches the
 * source, and later opens only when the source is repeatable.
 */
package welmevia.shared.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a generic resetable InputStream based on a InputStreamSource.
 */
public class InputStreamResetableFromSource extends InputStreamResetableWrapper {
    private final InputStreamSource streamSource;

    public InputStreamResetableFromSource(InputStreamSource source) {
        streamSource = source;
    }

    @Override
    public InputStream openInputStream(boolean isFirst) throws IOException {
        // On a reopen, a non-repeatable source yields null rather than a second stream.
        if (isFirst || streamSource.isRepeatable()) {
            return streamSource.openInputStream();
        } else {
            return null;
        }
    }

    public String toString() {
        return streamSource.toString();
    }
}
