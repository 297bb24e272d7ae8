/*
 * Every operation returns a new Point and leaves both fields unchanged, so instances can be
 * shared; fromString and toString turn a point into its "XxY" text and back, both marked @Value.
 */
package welmevia.shared.imageman2;

import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Value;

import java.io.Serializable;

/**
 * Immutable integer x,y pair, used by Rectangle for its corners and sizes. Written as "XxY", e.g.
 * "640x480", the form gm identify prints for an image size.
 */
@Value
public class Point implements Serializable {
    public static final Point ZERO = new Point(0, 0);

    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Point putX(int x) {
        return new Point(x, y);
    }

    public Point putY(int y) {
        return new Point(x, y);
    }

    public Point swapXY() {
        return new Point(y, x);
    }

    public Point add(Point other) {
        return new Point(x + other.x, y + other.y);
    }

    public Point subtract(Point other) {
        return new Point(x - other.x, y - other.y);
    }

    /**
     * Integer division of both coordinates.
     */
    public Point divide(int divisor) {
        // Java integer division truncates toward zero, so (7,-7) divided by 2 gives (3,-3); a
        // divisor of 0 throws ArithmeticException.
        return new Point(x / divisor, y / divisor);
    }

    /**
     * Reads the form toString writes, "XxY". Null or blank input gives null.
     */
    @Value
    public static Point fromString(String input) throws TransformException {
        if (input == null || input.trim().isEmpty()) {
            return null;
        }
        final String text = input.trim();
        // Splits at the first lowercase 'x': " 640 x 480 " gives 640 and 480, while "10xx5" leaves
        // "x5", which fails to parse, and "640X480" has no separator.
        final int sep = text.indexOf('x');
        if (sep < 0) {
            throw new TransformException("Point requires a string like XxY, not \"" + input + '"');
        }
        try {
            // parseInt accepts a sign, so "-3x4" gives (-3,4).
            return new Point(Integer.parseInt(text.substring(0, sep).trim()),
                    Integer.parseInt(text.substring(sep + 1).trim()));
        } catch (NumberFormatException e) {
            throw new TransformException("Point requires a string like XxY, not \"" + input + '"', e);
        }
    }

    @Value
    @Override
    public String toString() {
        return x + "x" + y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;

        Point point = (Point) o;
        return x == point.x && y == point.y;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal points have equal coordinates; for example (1,2) hashes
        // to 31*1+2 = 33.
        return 31 * x + y;
    }
}
