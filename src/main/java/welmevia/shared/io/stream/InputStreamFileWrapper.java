/*
 * Decorates an InputStreamFile so that its filename and content type can be overridden through
 * InputStreamMessageWrapper. File access, copyOrMoveTo and close all pass straight through to the
 * wrapped object.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.InputStreamMessageWrapper;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class InputStreamFileWrapper extends InputStreamMessageWrapper implements InputStreamFile {
    private final InputStreamFile file;

    public InputStreamFileWrapper(InputStreamFile file) {
        super(file);
        this.file = file;
    }

    @Override
    public boolean hasFile() {
        return file.hasFile();
    }

    @Override
    public InputFile getInputFile() throws IOException {
        return file.getInputFile();
    }

    @NotNull
    @Override
    public File getFile() throws IOException {
        return file.getFile();
    }

    @NotNull
    @Override
    public String getFullPath() throws IOException {
        return file.getFullPath();
    }

    @Override
    public void copyOrMoveTo(OutputStreamFile dest) throws IOException {
        file.copyOrMoveTo(dest);
    }

    /**
     * Overridden only to return this type, so chained calls stay on the file wrapper.
     */
    @Override
    public InputStreamFileWrapper setFilename(String name) {
        super.setFilename(name);
        return this;
    }

    @Override
    public InputStreamFileWrapper setContentType(String contentType) {
        super.setContentType(contentType);
        return this;
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped file, so the wrapper takes over its cleanup.
        file.close();
    }
}
