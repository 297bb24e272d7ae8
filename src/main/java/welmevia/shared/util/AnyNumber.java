/*
 * Wraps a single Number so it can be passed around as one type while keeping whether it was parsed
 * as a whole number or a fraction. valueOf picks the wrapped type from the text, and the Number
 * methods, cast, equals, hashCode and toString all delegate to the wrapped value.
 */
package welmevia.shared.util;

/** Represents a Single Type Number, which may be a Float or an Integer, does not mean the value must become a Integer or Float, just Representation is flexible */
public class AnyNumber extends Number {
    /** Convert an input string to the simplest Number representation.
     * So "123" -> Long,
     * "123.0" -> Double
     * "123.4" -> Double
     * */
    public static AnyNumber valueOf(String input) throws NumberFormatException {
        if (input == null) {
            throw new NumberFormatException("Number is null");
        }
        input = input.trim();
        if (input.length() == 0) {
            throw new NumberFormatException("Number is empty");
        }
        // A dot or exponent marker selects Double, so "123.0" and "1e3" become Doubles and "123" a
        // Long; text that Long cannot parse, such as "12x", throws NumberFormatException.
        if (input.contains(".") || input.contains("e") || input.contains("E")) {
            Double value = Double.valueOf(input);
            return new AnyNumber(value);
        } else {
            Long value = Long.valueOf(input);
            return new AnyNumber(value);
        }
    }
    /**
     * Null or unparseable text returns defValue, which may itself be null, instead of throwing.
     */
    static public AnyNumber valueOf(final String input, final AnyNumber defValue){
        if(input == null){return defValue;}
        try{ return valueOf(input); }
        catch(NumberFormatException ex){return defValue;}
    }

    private final Number number;

    public AnyNumber(Number number) {
        this.number = number;
        if (number == null) {
            throw new NullPointerException("Number input is null");
        }
    }

    public Number getValue() {
        return number;
    }

    /**
     * Decided from the printed form: a Long prints as "123" and counts as whole, while a Double
     * prints as "123.0" and does not, even though it has no fraction.
     */
    public boolean isWholeNumber() {
        return !toString().contains(".");
    }

    @Override
    public int intValue() {
        return number.intValue();
    }

    @Override
    public long longValue() {
        return number.longValue();
    }

    @Override
    public float floatValue() {
        return number.floatValue();
    }

    @Override
    public double doubleValue() {
        return number.doubleValue();
    }

    /**
     * Converts through the wrapped Number's own conversions, so narrowing can lose data, e.g.
     * Double 3.7 cast to Integer gives 3; types other than the four listed throw
     * ClassCastException.
     */
    public <T> T cast(Class<T> type) {
        if (Long.class.equals(type) || long.class.equals(type)) {
            return (T) Long.valueOf(number.longValue());
        }
        if (Integer.class.equals(type) || int.class.equals(type)) {
            return (T) Integer.valueOf(number.intValue());
        }
        if (Float.class.equals(type) || float.class.equals(type)) {
            return (T) Float.valueOf(number.floatValue());
        }
        if (Double.class.equals(type) || double.class.equals(type)) {
            return (T) Double.valueOf(number.doubleValue());
        }
        throw new ClassCastException(String.format("Cannot %s cast to %s", number, type.getSimpleName()));
    }

    @Override
    public String toString() {
        return number.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnyNumber)) return false;

        AnyNumber anyNumber = (AnyNumber) o;

        // Relies on the wrapped values' equals, so Long 1 and Double 1.0 are not equal.
        if (!number.equals(anyNumber.number)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }
}
