/*
 * Sequential binary reader and writer over a ByteBuffer, for longs, ints, chars, dates as epoch
 * milliseconds and UTF-8 strings. Reads and writes share one position with no flip between them,
 * so an instance is used either to write then export with toArray, or to wrap bytes and read them
 * in the order written.
 */
package welmevia.shared.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

public class ByteArray {

    private ByteBuffer buffer;

    public ByteArray(byte[] arr) {
        buffer = ByteBuffer.wrap(arr);
    }

    public ByteArray(int max) {
        buffer = ByteBuffer.allocate(max);
    }

    public Date readDate() {
        return new Date(readLong());
    }

    public long readLong() {
        return buffer.getLong();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public char readChar() {
        return buffer.getChar();
    }

    /**
     * Takes every byte from the current position to the limit, so a string can only be the last
     * field.
     */
    public String readStringToEnd() {

        byte[] temp = new byte[buffer.limit() - buffer.position()];

        buffer.get(temp);

        // Decodes with UTF-8, matching writeString.
        return new String(temp, Charset.forName("UTF-8"));
    }

    public ByteArray writeDate(Date date) {
        writeLong(date.getTime());
        return this;
    }

    public ByteArray writeLong(long l) {
        buffer.putLong(l);
        return this;
    }

    public ByteArray writeInt(int i) {
        buffer.putInt(i);
        return this;
    }

    public ByteArray writeChar(char c) {
        buffer.putChar(c);
        return this;
    }

    public ByteArray writeString(String str) {
        try {
            buffer.put(str.getBytes("UTF-8"));
            return this;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }

    public boolean isEnd() {
        return buffer.limit() == buffer.position();
    }

    /**
     * Returns only the bytes before the position: writing 8 bytes into a 16-byte buffer gives an
     * 8-byte copy. When the buffer is full, the backing array itself is returned, not a copy.
     */
    public byte[] toArray() {

        if (!isEnd()) {
            byte[] temp = new byte[buffer.position()];
            System.arraycopy(buffer.array(), 0, temp, 0, buffer.position());
            return temp;
        }

        return buffer.array();
    }
}
