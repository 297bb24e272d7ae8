package welmevia.shared.io;

import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Builds and streams a Zip file (archive) - stores the files by name.  Duplicate names get a numeric suffix.
 *
 */
public class ZipArchive {
    private final static Logger log = Logger.getLogger(ZipArchive.class);

    /**
     * A HashMap, so entries are written in hash order, not in the order they were added.
     */
    private final Map<String, FileRef> nameToFileRef = new HashMap<>(500);
    private final String zipArchiveFilename;

    /**
     * ctor
     * @param zipArchiveFilename - will append ".zip" if does not exist,
     *                           and will replace non-ASCII characters with '?' and / : \ " with '-'
     */
    public ZipArchive(String zipArchiveFilename) {
        // An empty name becomes "download.zip".
        if(StringUtil.isEmpty(zipArchiveFilename))
            zipArchiveFilename = "download";
        // The check ignores case, so "X.ZIP" is not extended a second time.
        if(!zipArchiveFilename.toLowerCase().endsWith(".zip"))
            zipArchiveFilename =  zipArchiveFilename + ".zip";
        zipArchiveFilename = StringUtil.toASCII(zipArchiveFilename, '?');
        // These characters would otherwise end the quoted filename in the Content-disposition
        // header or act as path separators.
        zipArchiveFilename = StringUtil.translate(zipArchiveFilename, "/:\\\"", "-");
        this.zipArchiveFilename = zipArchiveFilename;
    }

    /**
     * Adds the file - if the filename was previously added, a "-N" suffix is put before the extension
     * @param filename String
     * @param fileRef FileRef (used to stream contents)
     */
    public void addFile(String filename, FileRef fileRef) throws IOException {
        // A suffix counts up from 1 until the name is free, so a third "a.txt" becomes "a-2.txt".
        // A generated name is stored like any other, so a later real "a-1.txt" is itself renamed.
        if (nameToFileRef.containsKey(filename)) {
            int i = 0;
            String ext = SString.wrap(filename).tail(".", -1, false).toStringOrEmpty();
            if(ext.length() > 0) ext = "." + ext;
            String filenameBase = SString.wrap(filename).head(".", -1, true).toStringOrEmpty();
            while(true) {
                i ++;
                filename = filenameBase + "-" + i + ext;
                if(!nameToFileRef.containsKey(filename))
                    break;
            }
        }
        nameToFileRef.put(filename, fileRef);

    }

    /**
     * Write the files
     * @param response HttpServletResponse to write to
     * @param computeSizes pass in true if you need relevant file sizes computed
     * @throws IOException
     */
    public void streamTo(HttpServletResponse response, boolean computeSizes)
                throws IOException {

        ZipOutputStream zip = null;
        final Map<String, ZipEntry> storedEntries = new HashMap<>();
        try {
            response.setContentType(MimeType.APPLICATION_ZIP.getType());
            if(computeSizes) {
                // The files are stored uncompressed, with their size and CRC read ahead, so the
                // archive's length is known: per file a 30-byte local header and a 46-byte central
                // directory record, each followed by the name, plus the data; then a 22-byte end record.
                long length = 22;
                for(Map.Entry<String, FileRef> entry : nameToFileRef.entrySet()) {
                    CRC32 crc = new CRC32();
                    long size = IoUtil.readForLength(new CheckedInputStream(entry.getValue().openInputStream(), crc));
                    ZipEntry ze = new ZipEntry(entry.getKey());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(size);
                    ze.setCompressedSize(size);
                    ze.setCrc(crc.getValue());
                    storedEntries.put(entry.getKey(), ze);
                    length += 76 + 2L * entry.getKey().getBytes(StandardCharsets.UTF_8).length + size;
                }
                response.setHeader("Content-Length", Long.toString(length));
            }

            response.setHeader("Content-disposition", "inline; filename=\"" + zipArchiveFilename + "\"");
            zip = new ZipOutputStream(response.getOutputStream());
            // Other entries are written with the DEFLATED method at level 0, so their sizes need
            // not be known before streaming.
            zip.setLevel(Deflater.NO_COMPRESSION); /* no compression */
            // One buffer is reused for every entry.
            byte[] b = new byte[8096];
            for(Map.Entry<String, FileRef> entry : nameToFileRef.entrySet()) {
                try {
                    InputStream inputStream = entry.getValue().openInputStream();
                    try {
                        ZipEntry ze = computeSizes ? storedEntries.get(entry.getKey()) : new ZipEntry(entry.getKey());
                        zip.putNextEntry(ze);
                        int len;
                        // read() returns -1 only at end of stream. A zero-length read writes
                        // nothing.
                        while ((len = inputStream.read(b)) >= 0) {
                            zip.write(b, 0, len);
                        }
                        zip.closeEntry();
                    } finally {
                        // Closes the source even when writing the entry fails.
                        inputStream.close();
                    }

                } catch (Exception e) {
                    // Only a SocketException wrapped as the cause aborts the whole download. Any
                    // other failure is logged and the loop goes on to the next file.
                    if (e.getCause() != null && e.getCause() instanceof SocketException) {
                        //abort!
                        log.info("client abort / socket exception, returning");
                        // The finally block below still closes the zip stream.
                        return;
                    }
                    log.info(e);
                }
            }
        } finally {
            try {
                if (zip != null) {
                    // close() writes the zip central directory. Its errors are dropped because the
                    // client may already be gone.
                    zip.close();
                }
            } catch (Exception e) {
                ; /* ignore inner close errors */
            }

        }
    }
}
