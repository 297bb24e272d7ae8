/*
 * Checked exception for a failed conversion. It keeps the source and target classes and builds the
 * message "Cannot cast X into Y" from their full names.
 */
package welmevia.shared.reflect;

@SuppressWarnings({"unchecked"})
public class CastException extends Exception {

    private final Class valueType;

    private final Class expected;

    public CastException(Class valueType, Class expected) {
        super(String.format("Cannot cast %s into %s", valueType.getName(), expected.getName()));

        this.valueType = valueType;
        this.expected = expected;
    }

    public Class getValueType() {
        return valueType;
    }

    public Class getExpected() {
        return expected;
    }
}
