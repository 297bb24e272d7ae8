package welmevia.shared.io.stream;

import java.io.IOException;

/**
 * An output target that can be read back after it has been written.
 */
public interface OutputInputStreamFile extends OutputStreamFile {
    /**
     * @return an InputStreamFile object that references the file that has been written via this OutputInputStreamFile
     */
    InputStreamFile toInputStreamFile() throws IOException;
}
