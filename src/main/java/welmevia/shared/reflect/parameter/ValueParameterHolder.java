package welmevia.shared.reflect.parameter;

/**
 * Holds a direct reference to value for method parameter, Args are already set when this object is created and returned as is.
 * This holder is used for unmodifiable parameters and those that do not need any additional work or resources when
 * called multiple times.
 */
public class ValueParameterHolder implements ParameterHolder {

    /**
     * A single shared instance for null arguments, used when an optional input is absent.
     */
    public static final ValueParameterHolder NULL = new ValueParameterHolder(null);
    private final Object value;

    /**
     * Constructs holder with provided arg value.
     * @param value arg to return from {@link ParameterHolder#get() }
     */
    public ValueParameterHolder(Object value) {
        // The reference is kept as given. Changes to a mutable value are seen by every get call.
        this.value = value;
    }

    /**
     * Returns value this object is holding. This should always return the same value.
     * @return the value stored by this
     */
    @Override
    public Object get() {
        return value;
    }

    /**
     * Does nothing, cleanup is not required.
     */
    @Override
    public void close() {
        //nothing to do here, nothing to close
    }

}
