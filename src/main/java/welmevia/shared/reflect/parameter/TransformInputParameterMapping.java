/*
 * Builds a parameter value by taking the input at a fixed index in the combined input list and
 * passing it through a Converter. The declared input type and position describe the source input,
 * while getType reports the target parameter's type, so the two may differ.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;

import java.util.List;

public class TransformInputParameterMapping implements InputParameterMapping {

    private final Class inputType;
    private final Parameter parameter;
    private final int position;
    private final Converter converter;

    public TransformInputParameterMapping(Class inputType, int position, Parameter parameter, Converter converter) {
        this.inputType = inputType;
        this.parameter = parameter;
        this.position = position;
        this.converter = converter;
    }

    @Override
    public ParameterHolder toParameterHolder(List inputs) {
        // A missing input is not defaulted here: List.get throws when position is at or past the
        // list size.
        Object input = inputs.get(position);
        try {
            Object value = converter.fromSource(input);
            return new ValueParameterHolder(value);
        } catch (TransformException ex) {
            // Conversion failures are rethrown unchecked, wrapping the TransformException as the
            // cause.
            throw new FatalException(ex);
        }
    }

    @Override
    public int getInputArgPos() {
        return position;
    }

    @Override
    public Class getInputType() {
        return inputType;
    }

    @Override
    public Class getType() {
        return parameter.getType();
    }

}
