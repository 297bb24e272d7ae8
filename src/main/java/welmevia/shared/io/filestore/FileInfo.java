/*
 * Describes a stored file by its size, content type and whether it exists.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.SizeInBytes;

@java.lang.SuppressWarnings({"UnusedDeclaration"})
public interface FileInfo {
  SizeInBytes getSize();

  String getContentType();

  boolean exists();
}
