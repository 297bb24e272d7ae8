package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

/**
 * pos is already offset-adjusted, indexing straight into the combined list of fixed and call
 * inputs.
 */
public interface PositionalParameterMapper {

    /**
     * Assume the parameter will be in position in the inputs after all fixed inputs
     *
     * @param pos of parameter next to be added in inputs.
     * @param parameter to map
     * @return mapper or null if not supported
     */
    ParameterMapping mapParameter(int pos, Parameter parameter);

}
