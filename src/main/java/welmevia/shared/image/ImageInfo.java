package welmevia.shared.image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the size and the physical resolution of an image from the start of its stream, without
 * decoding the pixels. Knows JPEG, PNG, GIF and BMP. Values that the file does not state are -1.
 */
public class ImageInfo {
    private DataInputStream in;
    private int width = -1;
    private int height = -1;
    private int physicalWidthDpi = -1;
    private int physicalHeightDpi = -1;

    public void setInput(InputStream input) {
        this.in = new DataInputStream(input);
    }

    /**
     * Reads the header of the input. False when the format is not known or the header is broken.
     */
    public boolean check() {
        width = -1;
        height = -1;
        physicalWidthDpi = -1;
        physicalHeightDpi = -1;
        try {
            final int b1 = in.readUnsignedByte();
            final int b2 = in.readUnsignedByte();
            if (b1 == 0xFF && b2 == 0xD8) {
                return checkJpeg();
            }
            if (b1 == 0x89 && b2 == 'P') {
                return checkPng();
            }
            if (b1 == 'G' && b2 == 'I') {
                return checkGif();
            }
            if (b1 == 'B' && b2 == 'M') {
                return checkBmp();
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPhysicalWidthDpi() {
        return physicalWidthDpi;
    }

    public int getPhysicalHeightDpi() {
        return physicalHeightDpi;
    }

    /**
     * Walks the marker segments up to the first frame header (SOF0..SOF15 without DHT, JPG and
     * DAC). A JFIF APP0 segment before it gives the density.
     */
    private boolean checkJpeg() throws IOException {
        while (true) {
            int marker = in.readUnsignedByte();
            if (marker != 0xFF) {
                return false;
            }
            do {
                marker = in.readUnsignedByte();
            } while (marker == 0xFF);
            if (marker == 0xD8 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
                continue; // markers without a segment
            }
            if (marker == 0xD9 || marker == 0xDA) {
                return false; // end of image or start of scan before any frame header
            }
            final int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                return false;
            }
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (length < 5) {
                    return false;
                }
                in.readUnsignedByte(); // sample precision
                height = in.readUnsignedShort();
                width = in.readUnsignedShort();
                return width > 0 && height > 0;
            }
            if (marker == 0xE0 && length >= 12) {
                final byte[] data = new byte[length];
                in.readFully(data);
                if (data[0] == 'J' && data[1] == 'F' && data[2] == 'I' && data[3] == 'F' && data[4] == 0) {
                    final int units = data[7] & 0xFF;
                    final int x = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
                    final int y = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
                    if (units == 1) {
                        physicalWidthDpi = x;
                        physicalHeightDpi = y;
                    } else if (units == 2) {
                        physicalWidthDpi = (int) Math.round(x * 2.54);
                        physicalHeightDpi = (int) Math.round(y * 2.54);
                    }
                }
                continue;
            }
            skip(length);
        }
    }

    /**
     * IHDR gives the size; a pHYs chunk in metres, before the image data, gives the resolution.
     */
    private boolean checkPng() throws IOException {
        final byte[] rest = new byte[6];
        in.readFully(rest);
        if (rest[0] != 'N' || rest[1] != 'G' || rest[2] != 0x0D || rest[3] != 0x0A || rest[4] != 0x1A || rest[5] != 0x0A) {
            return false;
        }
        boolean headerRead = false;
        while (true) {
            final int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                return headerRead;
            }
            final byte[] typeBytes = new byte[4];
            in.readFully(typeBytes);
            final String type = new String(typeBytes, "US-ASCII");
            if (!headerRead) {
                if (!"IHDR".equals(type) || length < 8) {
                    return false;
                }
                width = in.readInt();
                height = in.readInt();
                skip(length - 8 + 4); // rest of the chunk and its CRC
                headerRead = true;
                if (width <= 0 || height <= 0) {
                    return false;
                }
            } else if ("pHYs".equals(type) && length == 9) {
                final long x = in.readInt() & 0xFFFFFFFFL;
                final long y = in.readInt() & 0xFFFFFFFFL;
                final int unit = in.readUnsignedByte();
                skip(4);
                if (unit == 1) {
                    physicalWidthDpi = (int) Math.round(x * 0.0254);
                    physicalHeightDpi = (int) Math.round(y * 0.0254);
                }
                return true;
            } else if ("IDAT".equals(type) || "IEND".equals(type)) {
                return true;
            } else {
                skip(length + 4L);
            }
        }
    }

    /**
     * "GIF87a" or "GIF89a" followed by the logical screen size, little-endian.
     */
    private boolean checkGif() throws IOException {
        final byte[] rest = new byte[4];
        in.readFully(rest);
        if (rest[0] != 'F' || rest[1] != '8' || (rest[2] != '7' && rest[2] != '9') || rest[3] != 'a') {
            return false;
        }
        width = readLittleEndianShort();
        height = readLittleEndianShort();
        return width > 0 && height > 0;
    }

    /**
     * A BITMAPINFOHEADER (or a later one) after the 14-byte file header; a negative height marks a
     * top-down bitmap.
     */
    private boolean checkBmp() throws IOException {
        skip(12); // file size, reserved, pixel data offset
        final int headerSize = readLittleEndianInt();
        if (headerSize < 40) {
            return false;
        }
        width = readLittleEndianInt();
        height = Math.abs(readLittleEndianInt());
        skip(12); // planes, bits per pixel, compression, image size
        final int xPerMeter = readLittleEndianInt();
        final int yPerMeter = readLittleEndianInt();
        if (xPerMeter > 0 && yPerMeter > 0) {
            physicalWidthDpi = (int) Math.round(xPerMeter * 0.0254);
            physicalHeightDpi = (int) Math.round(yPerMeter * 0.0254);
        }
        return width > 0 && height > 0;
    }

    private int readLittleEndianShort() throws IOException {
        final int low = in.readUnsignedByte();
        return low | (in.readUnsignedByte() << 8);
    }

    private int readLittleEndianInt() throws IOException {
        final int low = readLittleEndianShort();
        return low | (readLittleEndianShort() << 16);
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            final long skipped = in.skip(count);
            if (skipped <= 0) {
                in.readUnsignedByte();
                count--;
            } else {
                count -= skipped;
            }
        }
    }
}
