/*
 * Holds the state of a line-based reader: a buffered source, the header names and a line counter.
 */
package welmevia.shared.io.flatfile;

import java.io.BufferedReader;
import java.io.IOException;

public class DfFlatFileReader {
    private BufferedReader reader;
    private String[] headers;
    private int lineNo;


    private String[] readLine() throws IOException {
        return null;
    }
}
