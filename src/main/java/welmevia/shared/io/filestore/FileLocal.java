package welmevia.shared.io.filestore;

import welmevia.shared.util.Closable;
import welmevia.shared.util.Wrapper;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * This interface can be implemented by any interface that provides access to the underlying system/local file.
 * This is useful to avoid having to copy the data when possible.
 */
public interface FileLocal extends Closable, Wrapper {
    /**
     * Must not return null; a file that cannot be provided locally is reported as an IOException.
     */
    @NotNull
    File getFile() throws IOException;
}
