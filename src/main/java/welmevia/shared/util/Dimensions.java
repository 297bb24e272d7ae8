/*
 * Stores a width and height, either of which may be null to mean unspecified, with parsing,
 * comparison and resize or crop arithmetic. Accessors returning int treat a missing side as 0,
 * while the bounding-box checks skip missing sides. Resizing converts to a Rectangle and lets
 * Rectangle.computeResize work out the size. Crop bounds use Point arithmetic against that
 * Rectangle. toString writes "WxH" with blanks for missing sides, which fromString reads back.
 */
package welmevia.shared.util;

import welmevia.shared.imageman2.Point;
import welmevia.shared.imageman2.Rectangle;
import welmevia.shared.transform.Value;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Dimension in x,y units for images, frames, etc.
 *
 */
@Value
public class Dimensions implements Serializable {

    /**
     * Both are 0x0, so equals treats NULL and EMPTY as the same value.
     */
    public static final Dimensions NULL = new Dimensions(0, 0);
    public static final Dimensions EMPTY = new Dimensions(0, 0);

    @Value
    public enum Orientation {
        LANDSCAPE("landscape"), PORTRAIT("portrait"), SQUARE("square");

        private final String value;

        Orientation(final String value) {
            this.value = value;
        }

        public @Value String getValue() {
            return value;
        }

        public @Value String toString() {
            return getValue();
        }

        public static @Value Orientation fromValue(final String value) {
            return Arrays.stream(values())
                         .filter(it -> it.value.equals(value))
                         .findFirst()
                         .orElseThrow(() -> new IllegalArgumentException("No Orientation with value: " + value));
        }
    }

    /**
     * Commas are removed first, so "1,024x768" reads as 1024x768. "WxH" sets both sides, while
     * "Wx" or "xH" leave the other side null. "Nw" sets only the width, "Nh" sets only the height,
     * and a bare "N" gives an N by N square. "null" and "nullxnull" give NULL, and blank input
     * leaves both sides null. Any parse failure becomes an IllegalArgumentException quoting the
     * input.
     */
    public static @Value Dimensions fromString(String input) {///Accomodate x, xT, WxH
        Integer width;
        Integer height;

        // be VERY Liberal with inputs (Remove commas)
        if(input != null){
            input = input.replace(",", "");
        }

        if (!StringUtil.isEmptyTrim(input)) {
            try {
                input = StringUtil.trimLowerCase(input);
                if (input.equals("nullxnull") || input.equals("null")) {
                    return NULL;
                }
                if (input.contains("x")) {
                    final String[] parts = StringUtil.breakAt(input, "x", 1);
                    if (parts[0] != null && parts[0].length() > 0) {
                        width = parseDim(parts[0]);
                    } else {
                        width = null;
                    }
                    if (parts[1] != null && parts[1].length() > 0) {
                        height = parseDim(parts[1]);
                    } else {
                        height = null;
                    }
                } else {
                    if (input.endsWith("w")) {
                        width = parseDim(input.substring(0, input.length() - 1));
                        height = null;
                    } else if (input.endsWith("h")) {
                        height = parseDim(input.substring(0, input.length() - 1));
                        width = null;
                    } else {
                        Integer value = parseDim(input);
                        width = value;
                        height = value;
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Dimensions requires a string like WxH, xH, Wx, WH, not \"" + input + '"');
            }
        } else {
            width = null;
            height = null;
        }

        return new Dimensions(width, height);
    }

    private static Integer parseDim(String input) {
        input = StringUtil.trimLowerCase(input);
        if (input == null || input.length() == 0) {
            return null;
        }
        return Integer.parseInt(input);
    }

    /**
     * null means unspecified, not zero; hasWidth and hasHeight test exactly that.
     */
    private final @Nullable Integer width;
    private final @Nullable Integer height;

    public Dimensions(final Integer x, final Integer y) {
        this.width = x;
        this.height = y;
    }

    public Dimensions(final int dimensions) {
        this(dimensions, dimensions);
    }

    public Dimensions(final Rectangle in) {
        this(in.getWidth(), in.getHeight());
    }

    public boolean isComplete() {
        return hasWidth() && hasHeight();
    }

    public boolean hasWidth() {
        return width != null;
    }

    public Integer getWidth() {
        return width;
    }

    public int getWidthInt() {
        return width != null ? width : 0;
    }

    public int getX() {
        return getWidthInt();
    }

    public boolean hasHeight() {
        return height != null;
    }

    public Integer getHeight() {
        return height;
    }

    public int getHeightInt() {
        return height != null ? height : 0;
    }

    public int getY() {
        return getHeightInt();
    }

    /**
     * Only set sides count: "800x" gives 800, and 0 when neither side is set.
     */
    public int getMax() {
        if (hasHeight() && hasWidth()) {
            return height > width ? height : width;
        }
        if (hasHeight()) {
            return height;
        }

        if (hasWidth()) {
            return width;
        }

        return 0;
    }

    public int getMin() {
        if (hasHeight() && hasWidth()) {
            return height < width ? height : width;
        }
        if (hasHeight()) {
            return height;
        }

        if (hasWidth()) {
            return width;
        }

        return 0;
    }

    /**
     * Missing sides count as 0, so a value with both sides missing is square.
     */
    public boolean isSquare() {
        return getWidthInt() == getHeightInt();
    }

    public Dimensions swap() {
        return new Dimensions(this.height, this.width);
    }

    public boolean isLandscapeOrientation() {
        return getWidthInt() > getHeightInt();
    }

    public boolean isPortraitOrientation() {
        return getHeightInt() > getWidthInt();
    }

    public int[] toArray() {
        return new int[]{getWidthInt(), getHeightInt()};
    }

    /**
     * True as soon as one side that is set on both values reaches the box; a side missing on
     * either is ignored, and with nothing to compare the answer is false. 800x600 against 1000x600
     * gives true through height 600 >= 600.
     */
    public boolean meetsOrExceedsBoundingBox(final Dimensions boundingBox) {
        if (boundingBox.hasWidth() && hasWidth()) {
            if (getWidth() >= boundingBox.getWidth()) {
                return true;
            }
        }

        if (boundingBox.hasHeight() && hasHeight()) {
            if (getHeight() >= boundingBox.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules with strict comparison, so 800x600 against 1000x600 gives false.
     */
    public boolean exceedsBoundingBox(final Dimensions boundingBox) {
        if (boundingBox.hasWidth() && hasWidth()) {
            if (getWidth() > boundingBox.getWidth()) {
                return true;
            }
        }

        if (boundingBox.hasHeight() && hasHeight()) {
            if (getHeight() > boundingBox.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * test needs both sides, and a side missing here imposes no limit, so "1000x" encloses
     * 900x5000 but not 1100x10.
     */
    public boolean encloses(Dimensions test){
        if(!test.isComplete()){
            return false;
        }
        if(hasWidth() && getWidth()<test.getWidth()){
            return false;
        }

        if(hasHeight() && getHeight()<test.getHeight()){
            return false;
        }

        return true;
    }

    public boolean doesNotEnclose(Dimensions test){
       return !encloses(test);
    }

    /**
     * Missing and zero sides look alike here, so Dimensions(null, null) is empty just like NULL.
     */
    public boolean isEmpty() {
        return getWidthInt() == 0 && getHeightInt() == 0;
    }

    /**
     * Width 800 with no height prints "800x"; no width with height 600 prints "x600".
     */
    public @Value String toString() {
        return String.format("%sx%s", width == null ? "" : width, height == null ? "" : height);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimensions)) {
            return false;
        }

        final Dimensions that = (Dimensions) o;

        if (height != null ? !height.equals(that.height) : that.height != null) {
            return false;
        }
        if (width != null ? !width.equals(that.width) : that.width != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = width != null ? width.hashCode() : 0;
        result = 31 * result + (height != null ? height.hashCode() : 0);
        return result;
    }

    public Dimensions.Orientation getOrientation() {
        if (getWidthInt() > getHeightInt()) {
            return Orientation.LANDSCAPE;
        } else if (getHeightInt() > getWidthInt()) {
            return Orientation.PORTRAIT;
        }
        return Orientation.SQUARE;

    }

    public boolean maxDimGreaterThanOrEqual(int test) {
        return getMax() >= test;
    }

    public Dimensions scaleToBoundingBox(Dimensions dimensions) {
        return scaleToBoundingBox(dimensions, false, false);
    }

    /**
     * An empty box returns this value unchanged; otherwise Rectangle.computeResize gets the fill
     * and enlarge flags.
     */
    public Dimensions scaleToBoundingBox(Dimensions dimensions, boolean fillMode, boolean allowIncrease) {
        if (dimensions.isEmpty()) {
            return this;
        }
        final Rectangle scaled = toRectangle().computeResize(dimensions.toRectangle(), fillMode, allowIncrease);
        return new Dimensions(scaled.getWidth(), scaled.getHeight());
    }


    /**
     * 50 becomes the factor 0.5; zero or negative returns this value unchanged.
     */
    public Dimensions scaleToPercentage(int percentage) {
        if (percentage <= 0) {
            return this;
        }
        final Rectangle scaled = toRectangle().computeResize(percentage * 0.01);
        return new Dimensions(scaled.getWidth(), scaled.getHeight());
    }

    /**
     * Subtracts only from set sides and stops at 0: "100x" shrunk by 30 gives "70x", and 100x80
     * shrunk by 150 gives 0x0.
     */
    public Dimensions shrink(final int deltaWidth, final int deltaHeight) {
        return new Dimensions(hasWidth() ? Math.max(0, width - deltaWidth) : null,
                              hasHeight() ? Math.max(0, height - deltaHeight) : null);
    }

    public Dimensions shrink(final int pixels) {
        return shrink(pixels, pixels);
    }

    /**
     * Missing sides become 0; the square branch runs only when both int values are equal, so
     * getMax is that shared value.
     */
    public Rectangle toRectangle() {
        if (isEmpty()) {
            return new Rectangle(0, 0);
        }

        if (getOrientation() == Orientation.SQUARE) {
            return new Rectangle(getMax(), getMax());
        }
        int width = 0;
        int height = 0;
        if (hasWidth()) {
            width = getWidthInt();
        }
        if (hasHeight()) {
            height = getHeight();
        }

        return new Rectangle(width, height);
    }

    /**
     * Square crop of cropTo by cropTo.
     */
    public Rectangle computeCropBounds(final Integer cropTo,
                                       final Boolean centerCrop) {
        return computeCropBounds(new Dimensions(cropTo, cropTo), centerCrop);
    }

    /**
     * With centerCrop the box starts at half the image's surplus over the crop: a 1000x800 image
     * cropped to 600x600 gives (200,100) to (800,700). On an axis where the crop is larger than
     * the image, that axis spans the whole image from 0. Without centerCrop the box runs from
     * Point.ZERO to the crop size, capped per axis at the image size: 400x300 cropped to 600x200
     * gives (0,0) to (400,200).
     */
    public Rectangle computeCropBounds(final Dimensions cropTo,
                                       final Boolean centerCrop) {

        final Point dim = toRectangle().getDimensions();
        final Point upper = new Point(cropTo.width, cropTo.height);
        if (centerCrop) {
            Point origin = dim.subtract(upper).divide(2);
            Point upperBound = origin.add(upper);
            if (origin.getX() < 0) {
                origin = origin.putX(0);
                upperBound = upperBound.putX(dim.getX());
            }
            if (origin.getY() < 0) {
                origin = origin.putY(0);
                upperBound = upperBound.putY(dim.getY());
            }
            return new Rectangle(origin, upperBound);
        } else {
            Point upperBound = upper;
            if (upper.getX() > dim.getX()) {
                upperBound = upper.putX(dim.getX());
            }
            if (upper.getY() > dim.getY()) {
                upperBound = upperBound.putY(dim.getY());
            }

            return new Rectangle(Point.ZERO, upperBound);
        }
    }
}
