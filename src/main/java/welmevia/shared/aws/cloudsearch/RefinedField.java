/*
 * Parses a facet string of the form name_::_value into its two halves, and getValue rebuilds that
 * string, which is the sole basis of equality and hashing. An optional display label falls back to
 * the value and also yields a lowercased, hyphenated CSS form.
 */
package welmevia.shared.aws.cloudsearch;

import org.jetbrains.annotations.NotNull;

public class RefinedField {

    public static final String FACET_FIELD_SEPARATOR = "_::_";
    private final String fieldName;
    private final String fieldValue;
    private String fieldLabel;

    public RefinedField(final String fieldNameAndValue) {
        // With no separator, or nothing after it, split gives fewer than two parts, so reading
        // index 1 throws and both fields fall back to empty; parts after the second are ignored.
        final String[] facetField = fieldNameAndValue.split(FACET_FIELD_SEPARATOR);
        String tempFieldName;
        String tempFieldValue;
        try {
            tempFieldName = facetField[0];
            tempFieldValue = facetField[1];
        } catch (Exception e) {
            tempFieldName = "";
            tempFieldValue = "";
        }

        fieldName = tempFieldName;
        fieldValue = tempFieldValue;
    }

    @NotNull
    public String getFieldName() {
        return fieldName;
    }

    @NotNull
    public String getFieldValue() {
        return fieldValue;
    }

    @NotNull
    public String getFieldLabel() {
        return fieldLabel != null ? fieldLabel : fieldValue;
    }

    @NotNull
    public String getFieldLabelCss() {
        // Only spaces are replaced, so a label of "Dark Blue" becomes "dark-blue".
        return getFieldLabel().toLowerCase().replace(" ", "-");
    }

    public void setFieldLabel(final String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    @NotNull
    public String getValue() {
        return fieldName + FACET_FIELD_SEPARATOR + fieldValue;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof RefinedField) {
            return ((RefinedField) obj).getValue().equals(getValue());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }
}
