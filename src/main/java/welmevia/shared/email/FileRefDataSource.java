/*
 * Adapts a file-store entry to the JavaBeans Activation DataSource interface, so mail code can
 * read, write, name and type the content through one object. Each call goes to the wrapped
 * FileRef, and store errors are turned into IOExceptions or an empty result.
 */
package welmevia.shared.email;

import welmevia.shared.io.InputStreamWrapper;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class FileRefDataSource implements DataSource {
    private final FileRef fileRef;

    public FileRefDataSource(FileRef fileRef) {
        this.fileRef = fileRef;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return InputStreamWrapper.newInstanceAndCloseSource(fileRef.getData());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            return fileRef.openOutputStream();
        } catch (FileStoreException e) {
            // DataSource only declares IOException, so the store error is rethrown as one; only
            // its message is carried over.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String getContentType() {
        try {
            return fileRef.getInfo().getContentType();
        } catch (IOException e) {
            // A failure reading the file info gives an empty content type instead of an exception.
            return "";
        }
    }

    @Override
    public String getName() {
        return fileRef.getName();
    }

}
