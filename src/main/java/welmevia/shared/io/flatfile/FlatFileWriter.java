package welmevia.shared.io.flatfile;

import java.io.IOException;

/**
 * Writes rows of a flat file, one line per row of values.
 */
public abstract class FlatFileWriter {

    public abstract void writeLine(String[] values) throws IOException;
}
