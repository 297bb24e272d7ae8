/*
 * Immutable axis-aligned rectangle held as two corners, with helpers to move it, read its corners
 * and size, and compute resized dimensions. The constructors all funnel into the two-point one,
 * which orders coordinates so lowerLeft holds the smaller x and y. Width, height and area derive
 * from the difference of the corners. Resizing turns a target rectangle or a multiplier into a
 * scale factor, then returns a new rectangle of the scaled size at the origin. toString and
 * fromString use the "lowerLeft:upperRight" form.
 */
package welmevia.shared.imageman2;

import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Value;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.StringUtil;

import java.io.Serializable;

@Value
public class Rectangle implements Serializable {
    private final Point lowerLeft;
    private final Point upperRight;

    /**
     * A rectangle of the given size anchored at the origin.
     */
    public Rectangle(int width, int height) {
        this(new Point(width, height));
    }

    public Rectangle(Point upperRight) {
        this(Point.ZERO, upperRight);
    }

    public Rectangle(int x, int y, int width, int height) {
        // Converts a size to a far corner, e.g. (1, 2, 3, 4) gives corners (1,2) and (4,6).
        this(new Point(x, y), new Point(width + x, height + y));
    }

    /**
     * Accepts the corners in any order; e.g. (5,1) and (2,4) become lowerLeft (2,1) and upperRight
     * (5,4), so width and height are never negative.
     */
    public Rectangle(Point first, Point second) {
        int x1, x2;
        if (first.getX() < second.getX()) {
            x1 = first.getX();
            x2 = second.getX();
        } else {
            x1 = second.getX();
            x2 = first.getX();
        }
        int y1, y2;
        if (first.getY() < second.getY()) {
            y1 = first.getY();
            y2 = second.getY();
        } else {
            y1 = second.getY();
            y2 = first.getY();
        }
        this.lowerLeft = new Point(x1, y1);
        this.upperRight = new Point(x2, y2);
    }

    /**
     * True when the lower-left corner sits on the origin.
     */
    public boolean isZeroed() {
        return getX() == 0 && getY() == 0;
    }

    public Rectangle tranlateToZeroAndSwapAxis() {

        // Keeps the size but swaps width and height, placing the result at the origin.
        Point upperRight = getDimensions();
        return new Rectangle(Point.ZERO, upperRight.swapXY());
    }

    public Point getDimensions() {
        return upperRight.subtract(lowerLeft);
    }

    public Rectangle translateToZero() {
        Point upperRight = getDimensions();
        return new Rectangle(Point.ZERO, upperRight);
    }

    public Rectangle translateTo(Point newOrigin) {

        // Keeps the size and moves the lower-left corner to newOrigin.
        Point upperRight = getDimensions().add(newOrigin);

        return new Rectangle(newOrigin, upperRight);
    }

    public Rectangle moveBy(Point delta) {
        // Shifts both corners by the same delta, so size is unchanged.
        return new Rectangle(getLowerLeft().add(delta), getUpperRight().add(delta));
    }

    public Point getLowerLeft() {
        return lowerLeft;
    }

    public Point getUpperLeft() {
        return new Point(lowerLeft.getX(), upperRight.getY());
    }

    public Point getUpperRight() {
        return upperRight;
    }

    public Point getLowerRight() {
        return new Point(upperRight.getX(), lowerLeft.getY());
    }

    public int getX() {
        return getLowerLeft().getX();
    }

    public int getY() {
        return getLowerLeft().getY();
    }

    public int getWidth() {
        return getDimensions().getX();
    }

    public int getHeight() {
        return getDimensions().getY();
    }

    /**
     * Width times height; can overflow int for very large sides.
     */
    public int getArea() {
        Point point = getDimensions();
        return point.getX() * point.getY();
    }

    @Value
    @Override
    public String toString() {
        return String.format("%s:%s", lowerLeft, upperRight);
    }

    @Value
    public static Rectangle fromString(String input) throws TransformException {
        // Splits on the first colon only; either half may parse to null, and a single point is
        // taken as the far corner of a rectangle from the origin.
        String[] parts = StringUtil.breakOnFirst(input, ":");
        Point first = Point.fromString(parts[0]);
        Point second = Point.fromString(parts[1]);
        if (first == null && second == null) {
            // Both halves unparseable yields null rather than an exception.
            return null;
        }
        if (second == null) {
            second = first;
            first = Point.ZERO;
        } else if (first == null) {
            first = Point.ZERO;
        }
        return new Rectangle(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Rectangle)) return false;

        Rectangle rectangle = (Rectangle) o;

        // Corners are normalised in the constructor, so rectangles built from the same two points
        // in either order compare equal.
        if (!lowerLeft.equals(rectangle.lowerLeft)) return false;
        if (!upperRight.equals(rectangle.upperRight)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = lowerLeft.hashCode();
        result = 31 * result + upperRight.hashCode();
        return result;
    }

    /**
     * Returns the factor that scales this rectangle toward scaleTo. A target side of zero or less
     * is unconstrained and gets Double.MAX_VALUE. Fit mode takes the smaller factor so both sides
     * fit; fill mode takes the larger so both sides cover. E.g. a 200x100 source to 100x100 gives
     * 0.5 and 1.0, so fit returns 0.5 and fill 1.0.
     */
    public Double getScaleFactor(Rectangle scaleTo, boolean fillMode) {

        // The source must have positive width and height, or the division below would be by zero.
        AssertUtil.assertTrue(getWidth() > 0, "Source width too small: " + getWidth());
        AssertUtil.assertTrue(getHeight() > 0, "Source height too small: " + getHeight());

        double widthFactor;

        if (scaleTo.getWidth() > 0) {
            widthFactor = (double) scaleTo.getWidth() / (double) getWidth();
        } else widthFactor = Double.MAX_VALUE;

        double heightFactor;

        if (scaleTo.getHeight() > 0) {
            heightFactor = (double) scaleTo.getHeight() / (double) getHeight();
        } else heightFactor = Double.MAX_VALUE;

        double factor;


        if (fillMode) factor = Math.max(widthFactor, heightFactor);
        else factor = Math.min(widthFactor, heightFactor);

        return factor;
    }

    /**
     * The value is used directly as a multiplier, so 0.5 halves each side.
     */
    public Rectangle computeResize(double percentage) {
        return computeResize(percentage, true);
    }

    public Rectangle computeResize(double percentage, boolean allowIncrease) {
        return computeResizeForScale(percentage, allowIncrease);
    }

    public Rectangle computeResize(Rectangle scaleTo) {
        return computeResize(scaleTo, false, true);
    }

    public Rectangle computeResize(Rectangle scaleTo, boolean fillmode, boolean allowIncrease) {

        // In fill mode a single unconstrained side already makes the factor Double.MAX_VALUE.
        double factor = getScaleFactor(scaleTo, fillmode);

        // An unconstrained target gives no scale to apply, so the rectangle stays as it is.
        if (factor == Double.MAX_VALUE) return this;

        return computeResizeForScale(factor, allowIncrease);
    }

    private Rectangle computeResizeForScale(double scaleFactor, boolean allowIncrease) {
        // With increase disallowed, a factor of exactly 1 or more leaves the rectangle as is.
        if (!allowIncrease && scaleFactor >= 1) return this;

        // Factors that round to 100 percent count as no change, e.g. 0.996 rounds to 100.
        if (Math.round(scaleFactor * 100) == 100) return this;

        // Sides are rounded to the nearest pixel, e.g. 200x100 at 0.5 gives 100x50; the result
        // always starts at the origin.
        int destWidth = (int) Math.round(getWidth() * scaleFactor);
        int destHeight = (int) Math.round(getHeight() * scaleFactor);

        return new Rectangle(destWidth, destHeight);
    }
}
