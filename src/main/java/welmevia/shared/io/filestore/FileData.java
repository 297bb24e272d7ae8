/*
 * Combines file metadata from FileInfo with a readable stream, a reference string, and a flag
 * saying whether the stream can be opened again. NotExists represents a missing file: zero size,
 * unknown content type, exists false, and a new empty stream on each open, which is why it counts
 * as repeatable. NULL is one shared NotExists with an empty reference.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.SizeInBytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileData is an InputStream with additional meta information
 */
public interface FileData extends FileInfo, InputStreamMessage {

  public final FileData NULL = new NotExists("");

  public class NotExists implements FileData {
    private final String reference;

    public NotExists(String reference) {
      this.reference = reference;
    }

    public SizeInBytes getSize() {
      return new SizeInBytes(0L);
    }

    public long getLength() {
      return 0L;
    }

    public String getContentType() {
      return MimeType.UNKNOWN_MIME_TYPE_NULL.type;
    }

    public String getFilename() {
      return reference;
    }

    public boolean exists() {
      return false;
    }

    public boolean isRepeatable() {
      return true;
    }

    public InputStream openInputStream() throws IOException {
      return new ByteArrayInputStream(new byte[0]);
    }

    public String getReference() {
      return reference;
    }
  }

  boolean isRepeatable();

  InputStream openInputStream() throws IOException;

  String getReference();
}
