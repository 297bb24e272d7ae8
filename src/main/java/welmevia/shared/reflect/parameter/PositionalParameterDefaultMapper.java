package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

import java.util.LinkedList;
import java.util.List;

/**
 * Uses java positional method position order to map unsatisfied Parameters.
 * 
 */
public class PositionalParameterDefaultMapper implements ParameterDefaultMapper {

    /**
     * Added to every unmapped position, so positions count fixed or earlier-consumed inputs.
     */
    private final int posOffest;
    private final List<PositionalParameterMapper> positionalMappers = new LinkedList();

    public PositionalParameterDefaultMapper(int posOffest) {
        this.posOffest = posOffest;
    }

    public PositionalParameterDefaultMapper registerPositionalMapper(PositionalParameterMapper mapper) {
        positionalMappers.add(mapper);
        return this;
    }

    /**
     * Looks for PositionalParameterMapper to find mapping for provided parameter. If no mapping is found ParameterMapping
     * is created using input argument at the position provided plus position offset and the class of the parameter.
     * @param parameter
     * @return ParameterMapping for parameter
     */
    @Override
    public ParameterMapping mapParameter(ParameterMapping[] mappings, int unmappedPos, Parameter parameter) {
        // Positional mappers are tried in registration order, and the first non-null result wins.
        for (PositionalParameterMapper mapper : positionalMappers) {
            // With offset 1, the first unmapped parameter (unmappedPos 0) looks at input index 1.
            ParameterMapping mapping = mapper.mapParameter(unmappedPos +posOffest, parameter);
            if (mapping != null) {
                return mapping;
            }
        }
        // Fallback used when no positional mapper handles the parameter.
        return new DirectExtraInputParameterMapping(unmappedPos +posOffest, parameter.getType());
    }

}
