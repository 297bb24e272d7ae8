package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

/**
 * Consulted only for parameters that no registered ParameterMapper handled. The array holds
 * mappings decided so far, so later positions are still null.
 */
public interface ParameterDefaultMapper {

    /**
     * Returns mapping for provided Parameter. When using PositionalParameterDefaultMapper position offset is specified. 
     * @param unmappedPos index of parameter not mapped. Parameters already mapped are skipped.
     * @param parameter
     * @return corresponding ParameterMapping or null if not supported
     */
    ParameterMapping mapParameter(ParameterMapping[] mappings, int unmappedPos, Parameter parameter);

}
