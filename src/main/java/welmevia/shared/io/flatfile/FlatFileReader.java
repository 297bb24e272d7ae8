/*
 * Reads delimited text into one map per row, keyed by the names in the header row. The
 * with-methods configure a shared parser builder. iterator then wraps the source Reader in an
 * opencsv CSVReader and hands it to RecordIterator. RecordIterator reads the header row and the
 * first data row up front and stays one row ahead, so hasNext is just a null check. Rows with
 * fewer fields than headers are joined with the physical lines that follow. next gives pull-style
 * reading over one lazily created iterator, and close closes the underlying Reader.
 */
package welmevia.shared.io.flatfile;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import welmevia.shared.util.NullUtil;
import welmevia.shared.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FlatFileReader implements Closeable, Iterable<Map<String, String>> {
    protected static final Logger log = Logger.getLogger(FlatFileReader.class);
    private final Reader input;
    /**
     * Kept beside the builder because RecordIterator needs the delimiter to check the header row;
     * withDelimiter updates both.
     */
    private char delimiter = ',';
    /**
     * Defaults are a comma separator, double-quote quoting and a backslash escape. The
     * with-methods change this builder in place, so they only take effect if called before
     * iterator builds the parser from it.
     */
    private final CSVParserBuilder builder = new CSVParserBuilder()
            .withSeparator(delimiter)
            .withQuoteChar('\"')
            .withEscapeChar('\\');

    /**
     * When set, header names are trimmed and lower-cased and each value is trimmed.
     */
    private boolean normalizeData;

    public FlatFileReader(InputStream stream) {
        this(new InputStreamReader(stream));
    }

    public FlatFileReader(Reader inputReader) {
        this.input = inputReader;
    }

    /**
     * @param delimiter delim char
     * @return this for method chaining
     */
    public FlatFileReader withDelimiter(char delimiter) {
        builder.withSeparator(delimiter);
        this.delimiter = delimiter;
        return this;
    }

    public FlatFileReader withQuote(char quote) {
        builder.withQuoteChar(quote);
        return this;
    }

    public FlatFileReader withNormalizeData(boolean enable) {
        this.normalizeData = enable;
        return this;
    }

    public FlatFileReader withEscapeChar(char escapeChar) {
        this.builder.withEscapeChar(escapeChar);
        return this;
    }

    @Override
    @NotNull
    public RecordIterator iterator() {
        try {
            // The parser is built from the builder's current settings. opencsv's checked
            // exceptions, including those raised while reading the header and first row, are
            // rethrown unchecked.
            CSVReader reader = new CSVReaderBuilder(input).withCSVParser(this.builder.build()).build();
            return new RecordIterator(reader, this.delimiter, this.normalizeData);
        } catch (IOException | CsvValidationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Created on the first call to next and reused afterwards. headersAreEmpty reads it, so it
     * reports false until next has been called.
     */
    RecordIterator itor = null;

    /**
     * Returns null once the rows are used up, and also whenever RecordIterator drops a row.
     */
    public Map<String, String> next() throws IOException {
        if (itor == null) {
            itor = iterator();
        }
        if (itor.hasNext()) {
            return itor.next();
        } else {
            return null;
        }
    }

    public boolean headersAreEmpty() {
        return itor != null && itor.headersAreEmpty();
    }

    @Override
    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            log.error("Error Closing CSVReader", e);
        }
    }

    public static class RecordIterator implements Iterator<Map<String, String>> {
        private final CSVReader reader;
        private int line = 0;
        private final String[] headers;
        private String[] values;
        private final boolean normalizeData;

        /**
         * Reads two rows at once, the header row and the first data row. line is set to 2, the
         * physical line of that data row when the header fits on one line.
         */
        public RecordIterator(CSVReader reader, char delimiter, boolean normalizeData) throws IOException, CsvValidationException {
            this.reader = reader;
            this.normalizeData = normalizeData;
            this.line = 2;

            this.headers = NullUtil.whenNull(reader.readNext(), () -> new String[0]);
            this.values = reader.readNext();
            // A single header field that lacks the delimiter stops parsing. For example, 'a;b;c'
            // read with ',' expected becomes one field and throws. A one-column header passes only
            // if its field itself contains the delimiter, as a quoted value can.
            if (this.headers != null && this.headers.length == 1) {
                String firstHeader = this.headers[0];
                if (!firstHeader.contains(delimiter + "")) {
                    throw new IllegalStateException("Parsing failed. Expected delimiter ('" + delimiter + "') was not found");
                }
            }
            for (int i = 0; i < this.headers.length; i++) {
                String header = this.headers[i];
                // Only the first header can carry a byte order mark, so only that one is stripped.
                if (i == 0) {
                    header = StringUtil.stripBOM(header);
                }
                if (header == null) {
                    header = "";
                }
                if (normalizeData) {
                    // toLowerCase uses the default locale.
                    header = header.trim().toLowerCase();
                }
                this.headers[i] = header;
            }
        }

        public boolean headersAreEmpty() {
            return this.headers == null || this.headers.length == 0;

        }

        @Override
        public boolean hasNext() {
            return values != null;
        }

        @Override
        public Map<String, String> next() {
            // Keys come from the headers. With duplicate header names, the later column's value
            // replaces the earlier one, and fields beyond the header count are ignored.
            Map<String, String> record = new HashMap<>(this.headers.length);
            if (this.values == null) {
                return record;
            }
            try {
                for (int i = 0; i < this.headers.length; i++) {
                    String key = this.headers[i];
                    // A row shorter than the header list means a value ran onto the next physical
                    // line. That line's first field is appended to the last value after a newline,
                    // and its remaining fields follow. For example, headers a,b,c with row [1, x]
                    // and next line [y, 3] become [1, x\ny, 3]. The loop repeats while the joined
                    // row still ends before index i.
                    while (i == this.values.length) {
                        // value spans lines: join the next physical line onto the last value
                        String[] nextLine = reader.readNext();
                        this.line++;
                        if (nextLine == null) {
                            // If input ends while joining, the partial row is discarded and
                            // hasNext turns false.
                            this.values = null;
                            return null; // drop last line
                        } else {
                            if (nextLine.length == 0) {
                                // An empty next line ends this call with null. values keeps the
                                // partial row, so the next call resumes joining from it.
                                return null;
                            }
                            String firstItem = nextLine[0];
                            this.values[this.values.length - 1] = this.values[this.values.length - 1] + "\n" + firstItem;
                            String[] newValues = new String[this.values.length + nextLine.length - 1];
                            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
                            System.arraycopy(nextLine, 1, newValues, this.values.length, nextLine.length - 1);
                            this.values = newValues;
                        }
                    }
                    // Continuation lines have been joined until index i is within the row.
                    try {
                        String value = this.values[i];
                        if (normalizeData && value != null) {
                            value = value.trim();
                        }
                        record.put(key, value);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // Reports the physical line, the column index, the header name and the
                        // fields collected so far.
                        throw new ArrayIndexOutOfBoundsException(String.format("Line:%,d col %s:%s Row:%s", this.line, i, key, record));
                    }
                }

                // Reads ahead so that hasNext reflects whether another row exists.
                this.values = reader.readNext();
                this.line++;

                return record;
            } catch (IOException | CsvValidationException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forEachRemaining(Consumer<? super Map<String, String>> action) {
            // Passes null records to the action too, whenever next drops a row.
            while (this.hasNext()) {
                Map<String, String> record = this.next();
                action.accept(record);
            }
        }
    }
}
