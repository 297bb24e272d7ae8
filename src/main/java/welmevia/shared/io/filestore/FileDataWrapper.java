/*
 * Forwards every FileData call, and toString, to the wrapped instance, so a subclass can override
 * single methods and keep the rest. The wrapped object is kept as given; if it is null, every
 * later call throws NullPointerException.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.SizeInBytes;

import java.io.IOException;
import java.io.InputStream;

public class FileDataWrapper implements FileData {

  /**
   * Set once in the constructor; the wrapper adds no state of its own.
   */
  private final FileData fileData;

  public FileDataWrapper(FileData fileData) {
    this.fileData = fileData;
  }

  public boolean isRepeatable() {
    return fileData.isRepeatable();
  }

  public InputStream openInputStream() throws IOException {
    return fileData.openInputStream();
  }

  public String getReference() {
    return fileData.getReference();
  }

  public SizeInBytes getSize() {
    return fileData.getSize();
  }

  public String getContentType() {
    return fileData.getContentType();
  }

  public String getFilename() {
    return fileData.getFilename();
  }

  public boolean exists() {
    return fileData.exists();
  }

  public long getLength() {
    return fileData.getLength();
  }

  public String toString() {
    return fileData.toString();
  }
}
