package welmevia.shared.reflect.parameter;

import java.util.List;

/**
 * Maps a parameter to one fixed value, whatever the inputs.
 */
public class ValueParameterMapping implements ParameterMapping {

    private final Object value;

    public ValueParameterMapping(Object value) {
        this.value = value;
    }

    @Override
    public ParameterHolder toParameterHolder(List inputs) {
        return new ValueParameterHolder(value);
    }

    /**
     * The value's class; Object for null.
     */
    @Override
    public Class getType() {
        return value == null ? Object.class : value.getClass();
    }
}
