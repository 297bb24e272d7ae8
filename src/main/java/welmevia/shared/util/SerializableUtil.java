/*
 * Turns objects into Java serialization bytes and back, and copy chains both steps to produce a
 * new object graph of the same classes. Every object reached must be Serializable, or writeObject
 * throws.
 */
package welmevia.shared.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtil {

    public static byte[] serialize(Object object) throws IOException {

        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(1024);

        ObjectOutputStream out = new ObjectOutputStream(outByteStream);
        out.writeObject(object);
        // Closing flushes the stream's buffered data into the byte array before it is read.
        out.close();

        return outByteStream.toByteArray();

    }

    public static Object deserialize(byte[] input) throws IOException, ClassNotFoundException {

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(input));

        try {
            return in.readObject();
        } finally {
            in.close();
        }

    }

    public static <T> T copy(T input) throws IOException, ClassNotFoundException {
        byte[] bytes = serialize(input);
        return (T) deserialize(bytes);
    }

}
