/*
 * Writes rows as CSV through opencsv and flushes after each row, so every row reaches the
 * underlying Writer as soon as it is written.
 */
package welmevia.shared.io.flatfile;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

public class CsvFileWriter extends FlatFileWriter {
    private final CSVWriter csvWriter;


    public CsvFileWriter(Writer writer) {
        csvWriter = new CSVWriter(writer);
    }


    @Override
    public void writeLine(String[] values) throws IOException {
        // A null row is skipped and writes nothing, not even an empty line.
        if (values == null) {
            return;
        }
        csvWriter.writeNext(values);
        csvWriter.flush();
    }
}
