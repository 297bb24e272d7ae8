/*
 * Maps parameters marked with the Optional annotation to a positional mapping that reads one input
 * by index. When the combined input list is too short, it supplies a shared null holder.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

import java.util.List;

public class OptionalParameterMapper implements PositionalParameterMapper {

    @Override
    public ParameterMapping mapParameter(int inputPos, Parameter parameter) {
        if (parameter.isAnnotationPresent(Optional.class)) {
            return new OptionalParameterMapping(inputPos, parameter.getType());
        }
        // Returning null signals that this parameter is unsupported, so the positional default
        // mapper tries its next mapper.
        return null;
    }

    public static class OptionalParameterMapping implements ExtraInputParameterMapping {

        private final int inputPos;
        private final Class type;

        public OptionalParameterMapping(int inputPos, Class type) {
            this.inputPos = inputPos;
            this.type = type;
        }

        @Override
        public ParameterHolder toParameterHolder(List inputs) {
            // For example, inputPos 2 with a two-element input list gives NULL rather than an
            // index error.
            if (inputs.size() <= inputPos) {
                return ValueParameterHolder.NULL;
            }
            return new ValueParameterHolder(inputs.get(inputPos));
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public Class getInputType() {
            // The input type equals the parameter type because no conversion is applied.
            return type;
        }

        @Override
        public int getInputArgPos() {
            return inputPos;
        }

    }

}
