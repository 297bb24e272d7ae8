/*
 * Opens a named resource through a class's getResourceAsStream, which resolves names relative to
 * that class's package unless they start with "/". A missing resource is reported as an
 * IOException, and exists probes by opening and closing it.
 */
package welmevia.shared.io;

import java.io.IOException;
import java.io.InputStream;

public class ClasspathInputStreamSource implements InputStreamSource {

    private final Class classloader;
    private final String filename;

    public ClasspathInputStreamSource(Class classloader, String filename) {
        this.classloader = classloader;
        this.filename = filename;
    }

    @Override
    public InputStream openInputStream() throws IOException {

        InputStream stream = classloader.getResourceAsStream(filename);
        // Class.getResourceAsStream returns null for a missing resource, turned into an
        // IOException here.
        if (stream == null) throw new IOException("Does not exist:" + filename);

        return stream;

    }

    public Class getClassLoader() {
        return classloader;
    }

    public String getName() {
        return filename;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean exists() {
        // Any failure to open counts as not existing; close errors are ignored.
        InputStream stream = null;
        try {
            stream = openInputStream();
        } catch (IOException e) {
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
            }
        }
        return stream != null;
    }
    @Override
    public String toString() {
        return String.format("classpath:%s", filename);
    }
}
