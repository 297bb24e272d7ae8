/*
 * Presents a FileRef as a repeatable input stream message. The ref's FileInfo is loaded on first
 * need and cached in the info field. Length, content type and existence all read that cached info.
 * Opening a stream fetches fresh FileData and keeps it as the info if none was loaded yet.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.util.Wrapper;

import java.io.IOException;
import java.io.InputStream;

public class FileRefInputStreamMessage implements InputStreamMessage, Wrapper {
    private final FileRef ref;
    private FileInfo info;

    public FileRefInputStreamMessage(FileRef ref){
        this.ref = ref;
    }

    /**
     * Loads info at most once; an IOException becomes IllegalStateException, so each getter
     * calling this throws unchecked.
     */
    private void ensureInfo(){
        if( info == null ){
            try {
                this.info = ref.getInfo();
            } catch (IOException e){
                throw new IllegalStateException("Unable to load info:" + this.ref);
            }
        }
    }

    @Override
    public <T> T unwrap(Class<T> type){
        if( type.isInstance(this.ref) ){
            return type.cast(this.ref);
        }
        // Checked after the ref, so asking for Object or FileNode returns the ref, not the info.
        if( FileInfo.class.isAssignableFrom(type) ){
            ensureInfo();
            return type.cast(info);
        }

        // Any type that neither the ref nor FileInfo matches gives null.
        return null;
    }

    @Override
    public long getLength() {
        ensureInfo();
        return this.info.getSize().toLong();
    }

    @Override
    public String getContentType() {
        ensureInfo();
        return this.info.getContentType();
    }

    @Override
    public String getFilename() {
        // Gives the store's full reference string, not the bare file name.
        return this.ref.getReference();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    public boolean exists(){
        ensureInfo();
        return this.info.exists();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        final FileData data = this.ref.getData();
        // Reusing the data as info spares a later getInfo lookup for getLength or getContentType.
        if( this.info == null ){
            this.info = data;
        }
        return data.openInputStream();
    }
}
