package welmevia.shared.util;

public class MathUtil {

    /**
     * Integer division rounded up for positive operands: 7 / 3 gives 3.
     */
    public static int divideAndRoundUp(int dividend, int divisor) {
        return (dividend + divisor - 1) / divisor;
    }
}
