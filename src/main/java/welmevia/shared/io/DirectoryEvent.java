/*
 * Value object describing a change to a file in a watched directory, with a timestamp and an
 * optional message and exception for error reports.
 */
package welmevia.shared.io;

import java.io.File;

public class DirectoryEvent {

    private File file;
    private Long updatedDate;
    private String message;
    private Exception exception;

    public DirectoryEvent(File file) {
        // Uses the file's last-modified time, which File reports as 0 for a missing file.
        this(file, file.lastModified());
    }

    public DirectoryEvent(File file, Long lastUpdated) {
        // Message and exception stay null unless the four-argument constructor is used.
        this(file,lastUpdated,null,null);
    }

    public DirectoryEvent(File file, Long lastUpdated, String message, Exception ex) {
        this.file = file;
        this.updatedDate = lastUpdated;
        this.message = message;
        this.exception= ex;
    }

    public File getFile() {
        return file;
    }

    public Long getUpdatedDate() {
        return updatedDate;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
