package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

/**
 * Provides mapping of a Parameter into a set of ParameterFactories.
 * ParameterMapper instances will be iterated in order until ParameterMapping is returned for a Parameter.
 */
public interface ParameterMapper {

    /**
     * Returns ParameterMapping for parameter it handles or null if it does not handle this parameter.
     * @param parameter to get mappings for
     * @return mapping for parameter or null if not found
     */
    ParameterMapping mapParameter(Parameter parameter);

}
