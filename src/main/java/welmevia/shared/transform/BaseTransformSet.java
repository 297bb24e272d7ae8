/*
 * Registers a fixed set of two-way conversions between JDK value types in a private
 * MutableTransformSet and forwards both lookups to it; getNext returns null. Each nested class
 * converts between one pair of types. Most map null to null in both directions and turn unparsable
 * text into TransformException. The byte-array, Boolean-to-Integer, StringBuilder and
 * String-to-byte-array transforms call methods on, or unbox, their input without a null check, so
 * they need non-null input.
 */
package welmevia.shared.transform;

import welmevia.shared.util.DateUtil;
import welmevia.shared.util.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Some useful transforms.
 *
 */
public class BaseTransformSet implements TransformSet {

    /**
     * Every BaseTransformSet instance owns its own MutableTransformSet named "base", filled once
     * by the constructor.
     */
    private final MutableTransformSet transformSet = new MutableTransformSet("base");

    public BaseTransformSet() {
        transformSet.register(new BooleanToString());
        transformSet.register(new IntegerToString());
        transformSet.register(new LongToString());
        transformSet.register(new FloatToString());
        transformSet.register(new DoubleToString());
        transformSet.register(new DateToLong());
        transformSet.register(new DateToString());
        transformSet.register(new LongToByteArray());
        transformSet.register(new IntegerToByteArray());
        transformSet.register(new BooleanToInt());
        transformSet.register(new StringBuilderToString());
        transformSet.register(new StringToByteArray());
        transformSet.register(new StringToFile());
        transformSet.register(new BigIntegerToBigDecimal());
        transformSet.register(new IntegerToBigDecimal());
        transformSet.register(new LongToBigDecimal());
        transformSet.register(new FloatToBigDecimal());
        // Without these two, BigDecimal reaches String and Double through Integer and loses its
        // fraction.
        transformSet.register(new DoubleToBigDecimal());
        transformSet.register(new BigDecimalToString());
        transformSet.register(new PatternToString());
    }

    @Override
    public String toString() {
        return "BaseTransformSet";
    }

    @Override
    public List<Transform> findLocalTransformsFor(Transformer transformer, Class sourceType) {
        return transformSet.findLocalTransformsFor(transformer, sourceType);
    }

    @Override
    public Transform findLocalTransformFor(Transformer transformer, Class sourceType, Class resultType) {
        return transformSet.findLocalTransformFor(transformer, sourceType, resultType);
    }

    @Override
    public TransformSet getNext() {
        return null;
    }

    /**
     * Shared forward direction for the ToString transforms that extend it: toString, with null
     * kept as null. Each subclass supplies the parsing in toSource.
     */
    public abstract static class AbstractToString<S> extends AbstractTransform<S, String> {

        protected AbstractToString(Class<S> sourceType) {
            super(sourceType, String.class);
        }

        @Override
        public String fromSource(S instance) {
            return instance == null ? null : instance.toString();
        }
    }

    public static class BooleanToString extends AbstractToString<Boolean> {

        public BooleanToString() {
            super(Boolean.class);
        }

        @Override
        public Boolean toSource(String value) throws TransformException {
            // Parsing, and what happens on text that is not a boolean, is left to
            // StringUtil.convert with null as its last argument.
            return StringUtil.convert(value, Boolean.class, null);
        }
    }

    public static class IntegerToString extends AbstractToString<Integer> {

        public IntegerToString() {
            super(Integer.class);
        }

        @Override
        public Integer toSource(String value) throws TransformException {
            // Only this parser passes the text through StringUtil.ifEmptyNull before the null
            // check.
            value = StringUtil.ifEmptyNull(value);

            try {
                // parseInt accepts an optional sign and decimal digits; e.g. "42" gives 42, while
                // "4.2" or "3000000000" throws NumberFormatException, which is rewrapped as
                // TransformException.
                return value == null ? null : Integer.valueOf(Integer.parseInt(value));
            } catch (NumberFormatException ex) {
                throw new TransformException(ex);
            }
        }
    }

    public static class LongToString extends AbstractToString<Long> {

        public LongToString() {
            super(Long.class);
        }

        @Override
        public Long toSource(String value) throws TransformException {
            try {
                // There is no empty-string step here, so "" reaches parseLong and ends as a
                // TransformException.
                return value == null ? null : Long.valueOf(Long.parseLong(value));
            } catch (NumberFormatException ex) {
                throw new TransformException(ex);
            }
        }
    }

    public static class FloatToString extends AbstractToString<Float> {

        public FloatToString() {
            super(Float.class);
        }

        @Override
        public Float toSource(String value) throws TransformException {
            try {
                // Float.parseFloat trims surrounding whitespace and accepts forms such as "1.5e3"
                // or "NaN"; other text becomes a TransformException.
                return value == null ? null : Float.valueOf(Float.parseFloat(value));
            } catch (NumberFormatException ex) {
                throw new TransformException(ex);
            }
        }
    }

    public static class DoubleToString extends AbstractToString<Double> {

        public DoubleToString() {
            super(Double.class);
        }

        @Override
        public Double toSource(String value) throws TransformException {
            try {
                return value == null ? null : Double.valueOf(Double.parseDouble(value));
            } catch (NumberFormatException ex) {
                throw new TransformException(ex);
            }
        }
    }

    public static class DateToLong extends AbstractTransform<Date, Long> {

        public DateToLong() {
            super(Date.class, Long.class);
        }

        @Override
        public Long fromSource(Date instance) {
            // Milliseconds since the epoch; e.g. the epoch itself gives 0. toSource rebuilds an
            // equal Date, so the round trip is exact.
            return instance == null ? null : instance.getTime();
        }

        @Override
        public Date toSource(Long value) throws TransformException {
            return value == null ? null : new Date(value);
        }
    }

    public static class DateToString extends AbstractTransform<Date, String> {

        public DateToString() {
            super(Date.class, String.class);
        }

        @Override
        public String fromSource(Date instance) {
            if (instance == null) {
                return null;
            } else {
                // SimpleDateFormat is not thread-safe, so one is built per call. No time zone is
                // set, so the JVM default zone applies.
                SimpleDateFormat format = new SimpleDateFormat(DateUtil.ISO8601_FORMAT);
                format.setLenient(false);

                String str = format.format(instance);

                return str;
            }
        }

        @Override
        public Date toSource(String value) throws TransformException {
            if (value == null) {
                return null;
            } else {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(DateUtil.ISO8601_FORMAT);
                    // Parsing is strict, so out-of-range fields such as month 13 are
                    // rejected.
                    format.setLenient(false);

                    // DateFormat.parse(String) may stop before the end of the text, so trailing
                    // characters after a matching prefix do not cause an error.
                    Date date = format.parse(value);

                    return date;
                } catch (ParseException ex) {
                    throw new TransformException(ex);
                }
            }
        }
    }

    public static class IntegerToByteArray extends AbstractTransform<Integer, byte[]> {

        public IntegerToByteArray() {
            super(Integer.class, byte[].class);
        }

        @Override
        public byte[] fromSource(Integer instance) throws TransformException {
            // ByteBuffer is big-endian by default; e.g. 1 becomes {0, 0, 0, 1}. A null instance
            // fails when putInt unboxes it.
            return ByteBuffer.allocate(Integer.BYTES).putInt(instance).array();
        }

        @Override
        public Integer toSource(byte[] value) throws TransformException {
            // Reads the first four bytes; a shorter array throws BufferUnderflowException, and any
            // bytes after the first four are ignored.
            return ByteBuffer.wrap(value).getInt();
        }
    }

    public static class LongToByteArray extends AbstractTransform<Long, byte[]> {

        public LongToByteArray() {
            super(Long.class, byte[].class);
        }

        @Override
        public byte[] fromSource(Long instance) throws TransformException {
            // Big-endian eight bytes; e.g. 256L becomes seven leading zero bytes' worth of
            // {0,…,0,1,0}, with the 1 in the second-to-last byte.
            return ByteBuffer.allocate(Long.BYTES).putLong(instance).array();
        }

        @Override
        public Long toSource(byte[] value) throws TransformException {
            // Reads the first eight bytes; a shorter array throws BufferUnderflowException.
            return ByteBuffer.wrap(value).getLong();
        }
    }

    public static class BooleanToInt extends AbstractTransform<Boolean, Integer> {

        public BooleanToInt() {
            super(Boolean.class, Integer.class);
        }

        @Override
        public Integer fromSource(Boolean instance) throws TransformException {
            // true gives 1 and false gives 0; a null instance cannot be unboxed.
            return instance ? 1 : 0;
        }

        @Override
        public Boolean toSource(Integer value) throws TransformException {
            // Only exactly 1 maps to true; 0, 2 and -1 all give false.
            return value == 1;
        }
    }

    public static class StringBuilderToString extends AbstractTransform<StringBuilder, String> {

        public StringBuilderToString() {
            super(StringBuilder.class, String.class);
        }

        @Override
        public String fromSource(StringBuilder instance) throws TransformException {
            return instance.toString();
        }

        @Override
        public StringBuilder toSource(String value) throws TransformException {
            return new StringBuilder(value);
        }
    }

    public static class StringToByteArray extends AbstractTransform<String, byte[]> {

        public StringToByteArray() {
            super(String.class, byte[].class);
        }

        @Override
        public byte[] fromSource(String instance) throws TransformException {
            // UTF-8 in both directions; e.g. "é" becomes two bytes. On decoding, malformed byte
            // sequences are replaced rather than rejected.
            return instance.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String toSource(byte[] value) throws TransformException {
            return new String(value, StandardCharsets.UTF_8);
        }
    }

    public static class StringToFile extends AbstractTransform<String, File> {

        public StringToFile() {
            super(String.class, File.class);
        }

        @Override
        public File fromSource(String str) throws TransformException {
            // new File only stores the path text; nothing on disk is checked or created.
            return str == null ? null : new File(str);
        }

        @Override
        public String toSource(File file) throws TransformException {
            return file == null ? null : file.toString();
        }
    }

    public static class BigIntegerToBigDecimal extends AbstractTransform<BigInteger, BigDecimal> {

        public BigIntegerToBigDecimal() {
            super(BigInteger.class, BigDecimal.class);
        }

        @Override
        public BigDecimal fromSource(BigInteger input) throws TransformException {
            return input == null ? null : new BigDecimal(input);
        }

        @Override
        public BigInteger toSource(BigDecimal dec) throws TransformException {
            // toBigInteger drops the fraction toward zero; e.g. 2.7 gives 2 and -2.7 gives -2.
            return dec == null ? null : dec.toBigInteger();
        }
    }

    public static class IntegerToBigDecimal extends AbstractTransform<Integer, BigDecimal> {

        public IntegerToBigDecimal() {
            super(Integer.class, BigDecimal.class);
        }

        @Override
        public BigDecimal fromSource(Integer input) throws TransformException {
            return input == null ? null : new BigDecimal(input);
        }

        @Override
        public Integer toSource(BigDecimal dec) throws TransformException {
            // The fraction is dropped first, then intValue keeps only the low 32 bits, so
            // out-of-range values wrap instead of failing; e.g. 2147483648 gives -2147483648.
            return dec == null ? null : Integer.valueOf(dec.toBigInteger().intValue());
        }
    }

    public static class LongToBigDecimal extends AbstractTransform<Long, BigDecimal> {

        public LongToBigDecimal() {
            super(Long.class, BigDecimal.class);
        }

        @Override
        public BigDecimal fromSource(Long input) throws TransformException {
            return input == null ? null : new BigDecimal(input);
        }

        @Override
        public Long toSource(BigDecimal dec) throws TransformException {
            // Same truncation, keeping the low 64 bits, so values beyond the long range wrap.
            return dec == null ? null : Long.valueOf(dec.toBigInteger().longValue());
        }
    }

    public static class FloatToBigDecimal extends AbstractTransform<Float, BigDecimal> {

        public FloatToBigDecimal() {
            super(Float.class, BigDecimal.class);
        }

        @Override
        public BigDecimal fromSource(Float input) throws TransformException {
            // new BigDecimal(float) keeps the exact binary value; e.g. 0.1f gives
            // 0.100000001490116119384765625.
            return input == null ? null : new BigDecimal(input);
        }

        @Override
        public Float toSource(BigDecimal dec) throws TransformException {
            // floatValue rounds to the nearest float; values beyond the float range become
            // infinity.
            return dec == null ? null : Float.valueOf(dec.floatValue());
        }
    }

    public static class DoubleToBigDecimal extends AbstractTransform<Double, BigDecimal> {

        public DoubleToBigDecimal() {
            super(Double.class, BigDecimal.class);
        }

        @Override
        public BigDecimal fromSource(Double input) throws TransformException {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 gives 0.1 rather than the
            // long exact expansion that the float transform produces.
            return input == null ? null : BigDecimal.valueOf(input);
        }

        @Override
        public Double toSource(BigDecimal dec) throws TransformException {
            return dec == null ? null : Double.valueOf(dec.doubleValue());
        }
    }

    public static class BigDecimalToString extends AbstractToString<BigDecimal> {

        public BigDecimalToString() {
            super(BigDecimal.class);
        }

        @Override
        public BigDecimal toSource(String value) throws TransformException {
            try {
                // Accepts forms such as "1.50", which keeps scale 2, and "1E+3"; surrounding
                // whitespace or an empty string throws NumberFormatException, rewrapped as
                // TransformException.
                return value == null ? null : new BigDecimal(value);
            } catch (NumberFormatException ex) {
                throw new TransformException(ex);
            }
        }
    }

    public static class PatternToString extends AbstractTransform<Pattern, String> {

        public PatternToString() {
            super(Pattern.class, String.class);
        }

        @Override
        public String fromSource(Pattern instance) throws TransformException {
            // pattern() returns only the regex text, so flags given at compile time are lost and
            // toSource recompiles with none.
            return instance == null ? null : instance.pattern();
        }

        @Override
        public Pattern toSource(String value) throws TransformException {
            // Invalid regex text throws PatternSyntaxException, which is not turned into
            // TransformException.
            return value == null ? null : Pattern.compile(value);
        }
    }
}
