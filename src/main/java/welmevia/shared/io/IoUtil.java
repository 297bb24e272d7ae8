/*
 * Static helpers that move bytes and text between streams, readers, files and this package's
 * source and message types, plus small file utilities: recursive delete, forced move, MD5, and
 * simple key-value property files. Nearly every byte path ends in the five-argument copy. That
 * copy reads in fixed-size chunks, flushes, and always closes the input. It closes the output by
 * default and then checks the byte count against an expected size. Text helpers mostly default to
 * UTF-8 or take a charset from a content type through extractCharset. Methods handed a stream
 * usually close it, but readLines, appendString and copy with closeOutput false leave the caller's
 * stream open.
 */
package welmevia.shared.io;

import welmevia.shared.io.stream.OutputStreamFile;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class IoUtil {
    public static final String UTF8_ENCODING = "UTF-8";
    protected static final Logger log = Logger.getLogger(IoUtil.class);
    /**
     * Matches a parameter written with charset=, as in "text/plain; charset=UTF-8", where the
     * captured group is "UTF-8".
     */
    static final Pattern ENCODING_1 = Pattern.compile("[^ ]+\\s*;\\s*charset=([^ ]+)");
    /**
     * Fallback for a bare parameter with no key, as in "text/plain; UTF-8", which is the form
     * toContentType builds.
     */
    static final Pattern ENCODING_2 = Pattern.compile("[^ ]+\\s*;\\s*([^= ]+)");

    public static String toStringFromContentType(InputStream stream, String contentType) throws IOException {
        // A null charset, from a missing content type or one with no parameter, makes toString use
        // the platform default charset rather than UTF-8.
        String charset = extractCharset(contentType);
        return toString(stream, charset);
    }

    public static String toString(File file, String encoding) throws IOException {
        // The FileInputStream is closed when toString(Reader) closes the reader built on it.
        return toString(new FileInputStream(file), encoding);
    }

    public static String toString(File file) throws IOException {
        return toString(file, UTF8_ENCODING);
    }


    public static String toString(InputStream stream) throws IOException {
        return toString(stream, UTF8_ENCODING);
    }

    public static String toString(InputStream stream, String encoding) throws IOException {
        try {
            Reader reader;
            // A null encoding falls back to the platform default charset of InputStreamReader.
            if (encoding == null) {
                reader = new BufferedReader(new InputStreamReader(stream));
            } else {
                reader = new BufferedReader(new InputStreamReader(stream, encoding));
            }
            return IoUtil.toString(reader);
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name becomes an unchecked exception, so IOException here only
            // reports read failures.
            throw new RuntimeException(ex);
        }
    }

    public static String toString(InputStreamMessage message) throws IOException {
        InputStream stream = message.openInputStream();
        try {
            return toStringFromContentType(stream, message.getContentType());
        } finally {
            close(stream);
        }
    }

    public static String toString(InputStreamSource source) throws IOException {
        InputStream stream = source.openInputStream();
        try {
            return toString(stream);
        } finally {
            close(stream);
        }
    }

    public static String toString(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        try {
            char[] chars = new char[1024];
            int charsRead;
            // The loop stops on any read of zero or fewer chars, and the reader is closed on every
            // exit, including exceptions.
            while ((charsRead = reader.read(chars)) > 0) {
                builder.append(chars, 0, charsRead);
            }
        } finally {
            close(reader);
        }
        return builder.toString();
    }

    public static List<String> readLines(InputStream stream) throws IOException {
        // Decodes with the platform default charset and, unlike toString, leaves the stream open.
        // A null stream yields an immutable empty list.
        if (stream == null) {
            return Collections.emptyList();
        }

        return readLines(new InputStreamReader(stream));
    }

    public static List<String> readLines(Reader reader) throws IOException {
        if (reader == null) {
            return Collections.emptyList();
        }

        // The buffered wrapper is never closed, so the caller keeps ownership of the reader.
        BufferedReader buffered = new BufferedReader(reader);
        List<String> lines = new LinkedList<String>();
        String line;
        while ((line = buffered.readLine()) != null) {
            lines.add(line);
        }

        return lines;
    }

    public static byte[] toBytes(InputStreamMessage source) throws IOException {
        return toBytes(source, source.getLength());
    }

    public static byte[] toBytes(InputStreamSource source, Long length) throws IOException {
        // The length only sizes the initial buffer, which grows if the content is larger. It must
        // be non-null, since intValue is called on it.
        ByteArrayOutputStream output = new ByteArrayOutputStream(length.intValue());
        // This copy closes the opened stream and then also closes the source when it implements
        // Closeable.
        copy(source, output);
        return output.toByteArray();
    }

    public static byte[] toBytes(String source, String contextType) {
        // A charset named in the content type wins; otherwise UTF-8 is used, so a null content
        // type is allowed.
        String encoding = extractCharset(contextType);
        if (encoding == null) {
            encoding = UTF8_ENCODING;
        }

        try {
            return source.getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static InputStream fromString(String str) {
        // Encodes with the platform default charset, not UTF-8 as most helpers here do.
        return new ByteArrayInputStream(str.getBytes());
    }

    public static void writeString(File file, String input) throws IOException {
        // FileWriter uses the default charset and truncates an existing file.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
            writer.write(input);
            writer.flush();
        } finally {
            close(writer);
        }
    }

    public static void writeString(OutputStreamSource source, String str) throws IOException {
        OutputStream stream = source.openOutputStream();
        try {
            // Always UTF-8. The stream is closed by copy as well as by the finally below.
            writeString(stream, str, UTF8_ENCODING);
        } finally {
            close(stream);
        }
    }

    public static void appendString(OutputStream outputStream, String str) throws IOException {
        try {
            InputStream inputStream = new ByteArrayInputStream(str.getBytes(UTF8_ENCODING));
            // closeOutput false keeps the caller's stream open so further strings can be appended;
            // only the temporary input stream is closed.
            copy(inputStream, outputStream, false);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void writeString(OutputStream stream, String str) throws IOException {
        writeString(stream, str, UTF8_ENCODING);
    }

    public static void writeString(OutputStreamMessage message, String str, String contentType) throws IOException {
        // The length is a byte count in the platform default charset, not a char count; for
        // example "héllo" is 6 bytes in UTF-8. Length and content type are set before the stream
        // is opened.
        byte[] bytes = str.getBytes();
        message.setLength(bytes.length);
        message.setContentType(contentType);
        OutputStream stream = null;
        try {
            stream = message.openOutputStream();
            stream.write(bytes);
        } finally {
            close(stream);
        }
    }

    public static void writeString(OutputStream outputStream, String str, String encoding) throws IOException {
        // A null string writes nothing and leaves the stream open; otherwise copy closes the
        // stream.
        if (str == null) return;
        try {
            InputStream inputStream = new ByteArrayInputStream(str.getBytes(encoding));
            copy(inputStream, outputStream);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void writeString(Writer writer, String str) throws IOException {
        try {
            // The writer is closed afterward, so it cannot take further appends.
            writer.append(str);
        } finally {
            close(writer);
        }
    }

    public static void write(String message, File file) throws IOException {
        // Behaves like writeString(File, String), differing in argument order and the lack of an
        // explicit flush; close still flushes.
        Writer writer = new BufferedWriter(new FileWriter(file));
        try {
            writer.write(message);
        } finally {
            close(writer);
        }
    }

    public static void writeBytes(byte[] bytes, OutputStream output) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        // copy flushes and closes the output.
        copy(input, output);
    }

    public static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    public static long copy(InputStreamMessage input, OutputStreamFile output) throws IOException {
        try {
            // The content type is handed to the file's stream factory. The message itself is
            // closed afterward when it implements Closeable.
            return copy(input.openInputStream(), output.openOutputStream(input.getContentType()));
        } finally {
            attemptClose(input);
        }
    }

    public static long copy(InputStreamMessage input, OutputStreamMessage output) throws IOException {
        try {
            // Length and content type are set before openOutputStream. When the input length is
            // positive it becomes the expected size, so a short or long read throws
            // IoLengthMismatchException after both streams are closed.
            output.setLength(input.getLength());
            output.setContentType(input.getContentType());
            return copy(input.openInputStream(), output.openOutputStream(), 1024, input.getLength());
        } finally {
            attemptClose(input);
        }
    }

    public static long copy(File input, File output) throws IOException {
        // Refuses to overwrite. moveForce only reaches this after deleting the destination.
        if (output.exists()) {
            throw new IOException("Output File exists, first remove \"" + output + "\"");
        }
        if (!input.exists()) {
            throw new IOException("Input File does not exists \"" + input + "\"");
        }

        return copy(new FileInputStream(input), output);
    }

    public static long copy(File input, OutputStream outputStream) throws IOException {
        if (!input.exists()) {
            throw new IOException("Input File does not exists \"" + input + "\"");
        }
        return copy(new FileInputStream(input), outputStream);
    }

    public static long copy(File input, String contentType, OutputStreamMessage output) throws IOException {
        if (!input.exists()) {
            throw new IOException("Input File does not exists \"" + input + "\"");
        }
        // Set before the stream is opened, matching the order OutputStreamMessage asks for.
        output.setContentType(contentType);
        return copy(new FileInputStream(input), output.openOutputStream());
    }

    public static long copy(InputStreamSource source, OutputStream output) throws IOException {
        try {
            return copy(source.openInputStream(), output);
        } finally {
            // Runs after copy has closed the opened stream. Unlike close(Closeable), an
            // IOException raised here propagates to the caller.
            attemptClose(source);
        }
    }

    private static void attemptClose(Object item) throws IOException {
        // Only Closeable items are closed, and their IOException escapes; any other object is
        // ignored.
        if (item instanceof Closeable) {
            ((Closeable) item).close();
            return;
        }
    }

    /**
     * The input is closed also when the output file cannot be opened.
     */
    public static long copy(InputStream input, File output) throws IOException {
        FileOutputStream out;
        try {
            out = new FileOutputStream(output);
        } catch (IOException ex) {
            close(input);
            throw ex;
        }
        return copy(input, out);
    }


    public static long copy(InputStreamSource source, File output) throws IOException {
        return copy(source, output, false);
    }

    public static long copyUnsafe(InputStreamSource source, File output) throws IOException {
        return copy(source, output, true);
    }

    protected static long copy(InputStreamSource source, File output, boolean allowOverwrite) throws IOException {
        // With allowOverwrite true, FileOutputStream truncates and replaces an existing file;
        // copyUnsafe takes that path.
        if (output.exists() && !allowOverwrite) {
            throw new IOException("Output File exists, first remove \"" + output + "\"");
        }

        return copy(source.openInputStream(), output);
    }

    public static long copy(InputStream input, OutputStream output, boolean closeOutput) throws IOException {
        // An expected size of zero turns off the length check.
        return copy(input, output, 1024, 0, closeOutput);
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copy(input, output, 1024);
    }


    public static long copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        return copy(input, output, bufferSize, 0);
    }

    public static long copy(InputStream input, OutputStream output, int bufferSize, long expectedSize) throws IOException {
        return copy(input, output, bufferSize, expectedSize, true);
    }

    public static long copy(InputStream input, OutputStream output, int bufferSize,
                            long expectedSize, boolean closeOutput) throws IOException {
        long size = 0L;
        try {
            // bufferSize must be positive: a read into an empty buffer returns 0, and the loop
            // only ends on -1.
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            while ((bytesRead = input.read(buffer)) != -1) {
                size += bytesRead;
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } finally {
            // The input is closed even when a write fails; the output is closed only when
            // closeOutput is true.
            close(input);
            if (closeOutput) {
                close(output);
            }
        }

        // The count is checked after all bytes are written and the streams closed, so a mismatch
        // still leaves the data at the destination. For example, expectedSize 2048 with 2000 bytes
        // read throws "expectedBytes:2,048, read:2,000", with grouping as in the default locale.
        if (expectedSize > 0 && size != expectedSize) {
            throw new IoLengthMismatchException(
                    String.format("expectedBytes:%,d, read:%,d", expectedSize, size));
        }

        return size;
    }

    public static long readForLength(InputStream input) throws IOException {
        return readForLength(input, 1024);
    }

    public static long readForLength(InputStream input, int bufferSize) throws IOException {
        // Drains the stream only to count its bytes, discards the data, and closes the stream.
        try {
            long length = 0L;
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            while ((bytesRead = input.read(buffer)) != -1) {
                length += bytesRead;
            }
            return length;
        } finally {
            close(input);
        }

    }

    public static void close(Closable closeable) {
        if (closeable == null) {
            return;
        }
        // Closable is this project's own interface; its close is called with no exception
        // handling.
        closeable.close();
    }

    public static void close(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ex) {
            // Matching on the simple class name needs no import of that class. Such aborts are
            // dropped silently, and any other close error is only logged at debug, never rethrown.
            if (ex.getClass().getSimpleName().equals("ClientAbortException")) {
                return;
            }
            log.debug("IO Error Closing Closable: " + ex.getMessage(), ex);
        }
    }


    public static String toContentType(String mimeType, String encoding) {
        // For example ("text/plain", "UTF-8") gives "text/plain; UTF-8", which extractCharset
        // reads back through ENCODING_2.
        return String.format("%s; %s", mimeType, encoding);
    }

    public static String toMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        return StringUtil.head(contentType, ";").trim();
    }

    public static String extractCharset(String contentType) {
        if (contentType == null) {
            return null;
        }

        // The charset= form is tried first, and the bare-parameter form is tried only when it
        // finds nothing.
        String charset = StringUtil.extract(contentType, ENCODING_1);
        if (charset != null) {
            return charset;
        }
        charset = StringUtil.extract(contentType, ENCODING_2);
        if (charset != null) {
            return charset;
        }

        return null;
    }

    public static String requireExtractCharset(String contentType) {
        // Only types starting with "text" pass, and a null content type fails here with
        // NullPointerException. For example "application/json; charset=UTF-8" is rejected even
        // though it names a charset.
        if (!contentType.startsWith("text")) {
            throw new IllegalArgumentException("not a text stream");
        }
        String charset = extractCharset(contentType);
        if (charset == null) {
            throw new IllegalArgumentException("charset cannot be determined from \"" + contentType + "\"");
        }

        return charset;
    }



    public static void deleteAll(File file) {
        // Children are deleted first so that each directory is empty when its own delete runs.
        // Failed deletes are ignored.
        if (file.isDirectory()) {
            for (File sub : file.listFiles()) {
                deleteAll(sub);
            }
        }
        file.delete();
    }

    public static void moveForce(File source, File dest) throws IOException{
        // Deleting the destination first lets both renameTo and the copy fallback go ahead, since
        // that copy refuses an existing output.
        if (dest.exists()) {
            if (!dest.delete()) {
                throw new IOException("Destination File already exists and cannot be deleted, see " + dest);
            }
        }

        boolean moved = source.renameTo(dest);
        // If the rename fails, for example across file systems, the bytes are copied and the
        // source deleted. A failed delete of the source is not reported.
        if (!moved || !dest.exists()) {
            copy(source, dest);
            source.delete();
        }
    }


    public static String md5(File file) throws IOException {
        return md5(file.getAbsolutePath());
    }

    public static String md5(String filename) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);

            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            byte[] b = digest.digest();
            String result = "";

            for (byte aB : b) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
                // each byte yields exactly two lowercase digits. For example 0x0a becomes 0x10a,
                // then "10a", then "0a", giving a 32-character result.
                result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
            }

            return result;
        } catch (NoSuchAlgorithmException e) {
            // The missing-algorithm case becomes an unchecked FatalException, so callers see only
            // IOException.
            throw new FatalException(e);
        } finally {
            close(fis);
        }
    }

    public static Map<String, String> loadProperties(String filename) throws IOException {
        // The TreeMap keeps keys sorted. A missing file gives an empty map rather than an error,
        // and a repeated key keeps its last value.
        Map<String, String> data = new TreeMap<String, String>();
        File file = new File(filename);
        if (!file.exists()) {
            return data;
        }
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                String key = new SString(line).head("=", 1, true).trim().toStringOrEmpty();
                String value = new SString(line).tail("=", 1, false).trim().toStringOrEmpty();

                // Only a value enclosed in double quotes at both ends is unquoted; a quote on one
                // side only is kept.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = new SString(value).substr(1, -1).toString();
                }

                data.put(key, value);
            }
        } finally {
            close(reader);
        }
        return data;
    }

    public static void writePropertyJava(String filename, String key, String value) throws IOException {
        // Writes Java-style key=value lines.
        writeProperty(filename, "=", key, value);
    }

    public static void writePropertyUnix(String filename, String key, String value) throws IOException {
        // Writes space-separated key value lines.
        writeProperty(filename, " ", key, value);
    }

    public static void writeProperty(String filename,
                                     String keyValueSeparator,
                                     String key, String value) throws IOException {

        File file = new File(filename);

        if (file.exists()) {
            // Changes go to a sibling ".new" file that is swapped in afterward, so the original
            // stays intact until the rewrite has finished.
            File temp = new File(filename + ".new");

            FileWriter writer = new FileWriter(temp);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = null;
                boolean set = false;
                while ((line = reader.readLine()) != null) {
                    String currentKey = new SString(line).head(keyValueSeparator, 1, true).trim().toStringOrEmpty();
                    // Every line with a matching key is replaced, so duplicates all get the new
                    // value; a null value drops those lines, which removes the property.
                    if (key.equals(currentKey)) {
                        if (value != null) {
                            writer.write(String.format("%s%s%s%n", key, keyValueSeparator, value));
                        }
                        set = true;
                    } else {
                        // Copied lines end with \n, while written properties end with the platform
                        // line separator from %n.
                        writer.write(line);
                        writer.write("\n");
                    }
                }
                if (!set && value != null) {
                    // A key not already present is appended at the end.
                    writer.write(String.format("%s%s%s%n", key, keyValueSeparator, value));
                }
            } finally {
                // Both files are closed before the rename, so the temp file is complete and no
                // longer held open.
                close(writer);
                close(reader);
            }
            if (!temp.renameTo(file)) {
                // If the plain rename cannot replace the existing file, moveForce deletes that
                // file and then renames or copies.
                moveForce(temp, file);
            }
        } else if (value != null) {
            FileWriter writer = new FileWriter(file, true);
            try {
                writer.write(String.format("%s%s%s%n", key, keyValueSeparator, value));
            } finally {
                close(writer);
            }
        }
    }
}
