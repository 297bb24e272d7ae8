/*
 * Reads an image's pixel size and physical resolution from a file or stream by handing the opened
 * input to an ImageInfo and keeping that ImageInfo once its check passes. fromFile wraps the file
 * in a FileInputStreamSource and delegates to fromStream, which is the only way to build an
 * instance. The input is closed before the instance is returned, and every getter turns
 * ImageInfo's -1 into null.
 */
package welmevia.shared.image;

import welmevia.shared.io.FileInputStreamSource;
import welmevia.shared.io.InputStreamSource;
import welmevia.shared.io.IoUtil;
import welmevia.shared.util.Dimensions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singular responsibility: fast extraction of basic image metadata.
 */
public class ImageInfoMetadata {
    private final ImageInfo info;


    public static ImageInfoMetadata fromFile(File source) throws MetadataExtractionException {
        return fromStream(new FileInputStreamSource(source));
    }

    public static ImageInfoMetadata fromStream(InputStreamSource source) throws MetadataExtractionException {
        final ImageInfo info = new ImageInfo();
        InputStream inputStream = null;
        try {
            inputStream = source.openInputStream();
            info.setInput(inputStream);
            if (!info.check()) {
                // A failed check becomes MetadataExtractionException, as does any IOException, so
                // callers handle one exception type.
                throw new MetadataExtractionException("Error reading image: " + source);
            }
        } catch (IOException e) {
            throw new MetadataExtractionException(e);
        } finally {
            // Runs on success and on failure, so the input is already closed when any getter is
            // called.
            IoUtil.close(inputStream);
        }
        return new ImageInfoMetadata(info);
    }

    private ImageInfoMetadata(ImageInfo info) {
        this.info = info;
    }

    public Integer getXSize() {
        return convert(info.getWidth());
    }

    public Integer getYSize() {
        return convert(info.getHeight());
    }

    public Integer getXResolution() {
        return convert(info.getPhysicalWidthDpi());
    }

    public Integer getYResolution() {
        return convert(info.getPhysicalHeightDpi());
    }

    public Dimensions getDimensions() {
        return new Dimensions(getXSize(), getYSize());
    }


    /**
     * Maps -1 to null so callers see a missing value: -1 gives null, 300 gives 300.
     */
    private Integer convert(int value) {
        if (value == -1) {
            return null;
        } else {
            return value;
        }
    }
}
