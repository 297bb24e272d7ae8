/*
 * Represents a byte count as an immutable BigInteger and provides arithmetic, comparison, parsing
 * and human-readable formatting for it. Every arithmetic method returns a new instance and leaves
 * the receiver unchanged. The nested Unit enum supplies binary multipliers of 1024 per step, and
 * parsing, the KB/MB/GB/TB factories and formatting all use them. Formatting picks the largest
 * unit not exceeding the absolute size through getUnitMax, divides in double precision and renders
 * the result with a locale NumberFormat. toSmartFormat returns that same unit and quotient as a
 * Formatted pair instead of a string.
 */
package welmevia.shared.io;

import welmevia.shared.node.SModel;
import welmevia.shared.transform.TransformFlag;
import welmevia.shared.transform.Value;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a size in bytes
 *
 */
@Value
@TransformFlag
public final class SizeInBytes implements Serializable, Comparable<SizeInBytes> {
    //region Static fields

    public final static SizeInBytes ZERO = new SizeInBytes(0);
    /**
     * NULL is the same instance as ZERO, so fromString(null) yields a zero size and identity
     * checks against either constant match.
     */
    public final static SizeInBytes NULL = ZERO;

    /**
     * Group 1 captures the digits and group 3 the optional unit word, with at most one space
     * between them, so "100 mb" and "100mb" both match. A sign or decimal point is not part of the
     * number, so "-5mb" matches only "5mb".
     */
    private final static Pattern FORMAT = Pattern.compile("(\\d+)( ?([a-zA-Z]+))?");

    public enum Unit {
        BYTE(1, "b"),
        KILOBYTE(1024, "kb"),
        /**
         * Each larger unit is derived from the one before it, giving 1,048,576 for MEGABYTE,
         * 1,073,741,824 for GIGABYTE and 1,099,511,627,776 for TERABYTE, all well within long
         * range.
         */
        MEGABYTE(KILOBYTE.getBytes() * 1024, "mb"),
        GIGABYTE(MEGABYTE.getBytes() * 1024, "gb"),
        TERABYTE(GIGABYTE.getBytes() * 1024, "tb");

        final long bytes;
        final String label;

        private Unit(long bytes, String label) {
            this.bytes = bytes;
            this.label = label;
        }

        public long getBytes() {
            return bytes;
        }

        public BigInteger getValue() {
            return BigInteger.valueOf(bytes);
        }

        public SizeInBytes getSizeInBytes() {
            return new SizeInBytes(bytes);
        }

        public String getLabel() {
            return label;
        }

        /**
         * getUnitMax relies on this descending order, because it returns the first unit that does
         * not exceed the size; a new array is built on each call.
         */
        public static Unit[] bigToSmall() {
            return new Unit[]{TERABYTE, GIGABYTE, MEGABYTE, KILOBYTE, BYTE};
        }

    }

    /**
     * Parses value from string
     * @param input String input (e.g. 100 mb, 100mb, 100b)
     * @return SizeInBytes
     */
    @TransformFlag(SModel.class)
    @NotNull
    public static SizeInBytes fromString(String input) {
        if(input == null)
            return NULL;

        Matcher matcher = FORMAT.matcher(input);
        int start = 0;
        // The result starts at zero and accumulates, so several quantity/unit pairs are summed: "1
        // gb 512 mb" gives 1,073,741,824 + 536,870,912 = 1,610,612,736 bytes.
        SizeInBytes size = new SizeInBytes();
        boolean done = false;
        while (!done) {
            if (matcher.find(start)) {
                // Each search resumes at the end of the previous match, so the loop only moves
                // forward; it stops when find fails, and input with no digits returns zero.
                start = matcher.end(); //mark the start
                String quantity = matcher.group(1);
                // Long.valueOf throws NumberFormatException when the digit run exceeds long range.
                long q = Long.valueOf(quantity);
                String unit = matcher.group(3);
                if (unit == null) {
                    // A number with no unit word is read as bytes.
                    unit = "bytes";
                } else {
                    // Lowercasing makes "MB", "Mb" and "mb" equivalent.
                    unit = unit.toLowerCase();
                }
                switch (unit) {
                    case "bytes":
                    case "b":
                        size = size.add(new SizeInBytes(q));
                        break;
                    case "kilobytes":
                    case "kb":
                        size = size.addKB(q);
                        break;
                    case "megabytes":
                    case "mb":
                        size = size.addMB(q);
                        break;
                    case "gigabytes":
                    case "gigibytes":
                    case "gb":
                        size = size.addGB(q);
                        break;
                    case "terabytes":
                    case "tb":
                        size = size.addTB(q);
                        break;
                    // An unrecognised unit word adds nothing, so "5 xyz" parses to zero bytes
                    // without an error.
                    default:
                        break;
                }
            } else {
                done = true;
            }
        }
        return size;
    }

    @NotNull
    public static String format(SizeInBytes size) {
        // This overload uses two decimal places and the JVM default locale; a null size becomes
        // the empty string in the three-argument overload.
        return format(size, 2, Locale.getDefault());
    }

    @NotNull
    public static String format(SizeInBytes size, int decPlaces) {
        return format(size, decPlaces, Locale.getDefault());
    }

    @NotNull
    public static String format(SizeInBytes size, int decPlaces, Locale locale) {
        if (size == null)
            return "";
        return size.format(decPlaces, locale);
    }

    @NotNull
    public static String format(long size) {
        // This goes through the instance format(), which shows one decimal place.
        return new SizeInBytes(size).format();
    }

    @NotNull
    public static Formatted toSmartFormat(long size) {
        return new SizeInBytes(size).toSmartFormat();
    }

    @NotNull
    public static Formatted toSmartFormat(SizeInBytes size) {
        // A null size yields 0 in BYTE units instead of throwing.
        if (size == null)
            return new Formatted(0, Unit.BYTE);
        return size.toSmartFormat();
    }

    @NotNull
    public static SizeInBytes KB(long kilobytes) {
        // The multiplication is done in BigInteger, so large counts do not overflow: KB(3) is 3 ×
        // 1024 = 3072 bytes.
        return Unit.KILOBYTE.getSizeInBytes().multiply(kilobytes);
    }
    @NotNull
    public static SizeInBytes MB(long megabytes) {
        return Unit.MEGABYTE.getSizeInBytes().multiply(megabytes);
    }

    @NotNull
    public static SizeInBytes GB(long gigibytes) {
        return Unit.GIGABYTE.getSizeInBytes().multiply(gigibytes);
    }
    @NotNull
    public static SizeInBytes GB(double gigibytes) {
        // The double overload multiplies through doubleValue and truncates with a long cast, so
        // GB(1.5) is 1,610,612,736 bytes and any fraction of a byte is dropped.
        return Unit.GIGABYTE.getSizeInBytes().multiply(gigibytes);
    }

    @NotNull
    public static SizeInBytes TB(long terrabytes) {
        return Unit.TERABYTE.getSizeInBytes().multiply(terrabytes);
    }
    //endregion

    //region Members
    private final BigInteger bytes;

    //endregion

    //region Constructors
    public SizeInBytes() {
        this(0L);
    }

    @TransformFlag
    public SizeInBytes(long bytes) {
        this(BigInteger.valueOf(bytes));
    }

    @Value
    public SizeInBytes(BigInteger bytes) {
        // Callers must pass a non-null value, because every method reads this field directly.
        this.bytes = bytes;
    }

    public SizeInBytes(File file) {
        // File.length() returns 0 for a file that does not exist, so such a file gives a zero
        // size.
        this(file.length());
    }

    //endregion

    //region Overrides
    @Override
    public int compareTo(SizeInBytes o) {
        // Returning -1 for null orders every size before null.
        if(o == null)
            return -1;
        else
            return this.bytes.compareTo(o.bytes);
    }
    //endregion

    //region Methods

    @NotNull
    public SizeInBytes addKB(long kilobytes) {
        // The method builds unit × count and then adds the receiver: addKB(2) on 100 bytes gives
        // 2048 + 100 = 2148.
        return Unit.KILOBYTE.getSizeInBytes().multiply(kilobytes).add(this);
    }

    @NotNull
    public SizeInBytes addMB(long megabytes) {
        return Unit.MEGABYTE.getSizeInBytes().multiply(megabytes).add(this);
    }

    @NotNull
    public SizeInBytes addGB(long gigibytes) {
        return Unit.GIGABYTE.getSizeInBytes().multiply(gigibytes).add(this);
    }

    @NotNull
    public SizeInBytes addTB(long terrabytes) {
        return Unit.TERABYTE.getSizeInBytes().multiply(terrabytes).add(this);
    }

    @NotNull
    public SizeInBytes multiply(long num) {
        BigInteger factor = BigInteger.valueOf(num);
        return new SizeInBytes(bytes.multiply(factor));
    }

    @NotNull
    public SizeInBytes multiply(double num) {
        // The value goes through double, so magnitudes above 2^53 lose precision, and the long
        // cast clamps out-of-range products to Long.MAX_VALUE or Long.MIN_VALUE.
        return new SizeInBytes((long) (bytes.doubleValue() * num));
    }

    /**
     * Returns the inverse  (positive becomes negative / negative becomes positive)
     * @return SizeInBytes
     */
    @NotNull
    public SizeInBytes inverse() {
        return new SizeInBytes(getValue().multiply(new BigInteger("-1")));
    }

    /**
     * The absolute value (e.g. 10 stays 10, and -10 becomes 10)
     * @return SizeInBytes
     */
    @NotNull
    public SizeInBytes abs() {
        if (this.isLessThan(ZERO))
            return this.inverse();
        else
            return this;
    }

    @NotNull
    public SizeInBytes add(SizeInBytes size) {
        // A null argument throws NullPointerException when its getValue() is called.
        return new SizeInBytes(getValue().add(size.getValue()));
    }

    @NotNull
    public SizeInBytes plus(SizeInBytes size) {
        return add(size);
    }

    @NotNull
    public SizeInBytes minus(SizeInBytes size) {
        // The result may be negative: 100 minus 300 is -200 bytes, which isLessThanZero then
        // reports.
        return new SizeInBytes(getValue().subtract(size.getValue()));
    }

    /**
     * Returns percentage (compareTo / this) * 100
     * @param compareTo SizeInBytes (long bytes)
     * @return int percentage (truncated)
     */
    public int percentageOf(long compareTo) {
        return percentageOf(new SizeInBytes(compareTo));
    }

    /**
     * Returns percentage (compareTo / this) * 100
     * @param compareTo SizeInBytes
     * @return int percentage (truncated)
     */
    public int percentageOf(SizeInBytes compareTo) {
        // A zero or negative base returns 0 instead of dividing by zero or giving a sign-flipped
        // percentage.
        if (isZeroOrLess()) {
            return 0; /* can't divide by zero*/
        }
        // Multiplying before dividing keeps integer precision: with this = 400 and compareTo =
        // 150, 15000 / 400 truncates to 37.
        BigInteger result = compareTo.getValue().multiply(BigInteger.valueOf(100L)).divide(getValue());
        // A quotient beyond int range keeps only its low 32 bits, as BigInteger.intValue does.
        return result.intValue();
    }

    /**
     * Returns true if this < test
     */
    public boolean isLessThan(SizeInBytes test) {
        // All four comparison methods return false for a null argument, so both isLessThan(null)
        // and isMoreThanOrEqual(null) are false.
        if (test == null)
            return false;
        return this.getValue().compareTo(test.getValue()) < 0;
    }

    /**
     * Returns true if this <= test
     */
    public boolean isLessThanOrEqual(SizeInBytes test) {
        if (test == null)
            return false;
        return this.getValue().compareTo(test.getValue()) <= 0;
    }

    /**
     * Returns true if this > test
     */
    public boolean isMoreThan(SizeInBytes test) {
        if (test == null)
            return false;
        return this.getValue().compareTo(test.getValue()) > 0;
    }

    /**
     * Returns true if this >= test
     */
    public boolean isMoreThanOrEqual(SizeInBytes test) {
        if (test == null)
            return false;
        return this.getValue().compareTo(test.getValue()) >= 0;
    }

    public boolean isLessThanZero() {
        return this.isLessThan(ZERO);
    }

    public boolean isZeroOrLess() {
        return this.isLessThanOrEqual(ZERO);
    }

    public boolean isMoreThanZero() {
        return this.isMoreThan(ZERO);
    }

    @TransformFlag
    public long toLong() {
        // For values beyond long range, longValue keeps only the low 64 bits.
        return bytes.longValue();
    }

    public int toInt() {
        return bytes.intValue();
    }

    @Value
    @NotNull
    public BigInteger getValue() {
        return bytes;
    }

    @Override
    @TransformFlag
    @NotNull
    public String toString() {
        // The output is always in raw bytes, for example "2048 bytes", whatever the magnitude.
        return bytes + " bytes";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SizeInBytes)) return false;
        SizeInBytes that = (SizeInBytes) other;
        // Equality is by numeric value, which matches hashCode and, for non-null arguments,
        // compareTo.
        if (!getValue().equals(that.getValue())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }
    //endregion

    //region Format to KB, MB, GB, etc
    @NotNull
    public String format() {
        // This uses one decimal place and the default labels.
        return format(Locale.getDefault(), null);
    }

    /**
     * Returns size in highest format (gb, mb, kb, b)
     * @param decPlaces - decimal places (e.g. 2 will give 1.23)
     * @return formatted value
     */
    @NotNull
    public String format(int decPlaces) {
        return format(decPlaces, Locale.getDefault(), null);
    }

    /**
     * Returns size in highest format (gb, mb, kb, b)
     * @param decPlaces - decimal places (e.g. 2 will give 1.23)
     * @param locale  - for decimal format separation
     * @return format value
     */
    @NotNull
    public String format(int decPlaces, Locale locale) {
        return format(decPlaces, locale, null);
    }

    /**
     * Returns size in highest format (gb, mb, kb, b)
     * @param locale - for decimal format separation
     * @param labels - to override default labels (b, kb, mb, gb, tb)
     * @return formatted string
     */
    @NotNull
    public String format(Locale locale, Map<Unit, String> labels) {
        return format(1, locale, labels);
    }

    /**
     * Returns size in highest format (gb, mb, kb, b)
     * @param decPlaces - decimal places (e.g. 2 will give 1.23)
     * @param locale - for decimal format separation
     * @param labels - to override default labels (b, kb, mb, gb, tb)
     * @return formatted string
     */
    @NotNull
    public String format(int decPlaces, Locale locale, Map<Unit, String> labels){
        // For 1,536,000 bytes the unit is MEGABYTE, and 1,536,000 / 1,048,576 ≈ 1.4648, which two
        // decimal places in an English locale render as "1.46 mb".
        Unit unit = getUnitMax();
        Double unitValue = this.bytes.doubleValue() / unit.getBytes();
        String unitLabel = getLabel(unit, labels);
        // The locale controls the grouping and decimal separators, for example a comma decimal
        // separator under German.
        NumberFormat numberFormat = DecimalFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(decPlaces);
        // A negative size keeps its sign because the unit was chosen from the absolute value.
        return String.format(locale, "%s %s", numberFormat.format(unitValue.doubleValue()), unitLabel);
    }

    @NotNull
    private static String getLabel(Unit unit, Map<Unit, String> customLabels) {
        // If the map lacks a unit or maps it to null, the lowercase default label is used.
        String label = null;
        if(customLabels != null)
            label = customLabels.get(unit);
        if(label == null)
            label = unit.getLabel();
        return label;
    }

    /**
     * Returns value in units: (e.g. 100 bytes = 0.0001 (megabytes), 100 megabytes = 100 (megabytes)
     * @param unit Unit to convert value to
     * @return double value
     */
    public double inUnits(Unit unit) {
        // The quotient is not rounded: KILOBYTE on 1536 bytes gives 1.5.
        return this.bytes.doubleValue() / unit.getBytes();
    }

    @NotNull
    public Unit getUnitMax() {
        //get highest unit to use
        for (Unit unit : Unit.bigToSmall()) {
            // Comparing against the absolute value makes -2048 pick KILOBYTE, just as 2048 does.
            if (unit.getSizeInBytes().isLessThanOrEqual(this.abs())) {
                return unit;
            }
        }
        // This is reached only for a zero size, because any nonzero absolute value is at least the
        // 1 byte of BYTE.
        return Unit.BYTE;
    }

    @NotNull
    public Formatted toSmartFormat() {
        // The unit selection is the same as in format, but the full double quotient is kept
        // instead of a rounded string.
        Unit unit = getUnitMax();
        double unitValue = inUnits(unit);
        return new Formatted(unitValue, unit);
    }

    public double getTerabytes() {
        return this.bytes.doubleValue() / Unit.TERABYTE.getBytes();
    }

    public double getGigabytes() {
        return this.bytes.doubleValue() / Unit.GIGABYTE.getBytes();
    }

    public double getMegabytes() {
        return this.bytes.doubleValue() / Unit.MEGABYTE.getBytes();
    }

    public double getKilobytes() {
        return this.bytes.doubleValue() / Unit.KILOBYTE.getBytes();
    }
    //endregion

    //region Static classes
    public static class Formatted {
        /**
         * upperCaseLabel can be changed through setUpperCaseLabel, so a change made on this shared
         * instance is seen by every user of it.
         */
        public final static Formatted ZERO = new Formatted(0, Unit.BYTE);

        /**
         * It defaults to true, so toString shows "MB" rather than "mb".
         */
        private boolean upperCaseLabel = true;
        private final double size;
        private final Unit unit;

        public Formatted(double size, Unit unit) {
            this.size = size;
            this.unit = unit;
        }

        public double getSize() {
            return size;
        }

        public Unit getUnit() {
            return unit;
        }

        public void setUpperCaseLabel(boolean upperCase) {
            this.upperCaseLabel = upperCase;
        }

        @Override
        public String toString() {
            // This always uses the default locale and at most two fraction digits, regardless of
            // the format() settings: 1.5 in GIGABYTE gives "1.5 GB".
            NumberFormat numberFormat = DecimalFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            StringBuilder output = new StringBuilder(numberFormat.format(size));
            output.append(" ");
            String myLabel = unit.getLabel();
            if (upperCaseLabel)
                myLabel = myLabel.toUpperCase();
            output.append(myLabel);
            return output.toString();
        }
    }


    //endregion
}
