package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.transform.TransformLocator;
import welmevia.shared.util.FatalException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds mappers to find ParameterHolders for each parameter in a method.
 * Multiple builder type methods are provided to create common mappings and ordering.
 * Custom mappings can also be added using {@link #register(welmevia.shared.reflect.parameter.ParameterMapper) } to
 * regiser new mapping.
 * Once all parameters have been mapped an instance of {@link ParameterSetMapping} using {@link #mapParameters(welmevia.shared.reflect.Parameter[]) }
 * which holders all mappers for a method, and has factories to turn inputs into instances of {@link ParameterSet}
 * for each method call.
 * 
 */
public final class ParameterSetMapper {

    /**
     * Order is significant: mapParameters takes the first mapper returning a non-null mapping.
     */
    private final List<ParameterMapper> mapperList = new ArrayList(10);
    private ParameterDefaultMapper defaultMapper;

    public ParameterSetMapper() {
    }

    /**
     * Copies the list itself but shares the mapper instances and the default mapper with the
     * source.
     */
    public ParameterSetMapper(ParameterSetMapper copy) {
        mapperList.addAll(copy.mapperList);
        this.defaultMapper = copy.defaultMapper;
    }

    /**
     * Register a mapper. The order mappers are added is the same order they will
     * be invoked. The first mapper that handles the parameter is used.
     * @param mapper to register
     */
    public void register(ParameterMapper mapper) {
        mapperList.add(mapper);
    }

    /**
     * Register mapper that will be wrapped to exclude itself. The parameter will
     * be null if satisfied and marked as excluded.
     * @param mapper to register as excluded
     */
    public void registerExcluded(ParameterMapper mapper) {
        // Wrapped so a parameter this mapper handles is marked as excluded rather than given a
        // value.
        mapperList.add(new ExcludingParameterMapperWrapper(mapper));
    }

    /**
     * Register all for mappers the mapper. The order mappers are are added is the same order they will
     * be invoked. The first mapper that handles the parameter is used.
     * @param collection of mappers to register
     */
    public void register(Collection<? extends ParameterMapper> collection) {
        mapperList.addAll(collection);
    }

    /**
     * Register mapper that will be wrapped to exclude itself as defaults.
     * @param collection of mappers registered as excluded parameters.
     */
    public void registerExcludedAll(Collection<? extends ParameterMapper> collection) {
        for (ParameterMapper mapper : collection) {
            registerExcluded(mapper);
        }
    }

    /**
     * Also replaces this instance's default mapper with the other one's, even when that one is
     * null.
     */
    public void registerExcludedAll(ParameterSetMapper mapper) {
        registerExcludedAll(mapper.mapperList);
        this.defaultMapper = mapper.defaultMapper;
    }

    /**
     * Register default parameter handler for parameters not satisfied.Will be ignored if null.
     *
     * @param defaultMapper to use if no mappers handle a parameter
     */
    public void registerDefault(ParameterDefaultMapper defaultMapper) {
        // Null disables the fallback, so any parameter no registered mapper handles makes
        // mapParameters throw FatalException.
        this.defaultMapper = defaultMapper;
    }
    
    /**
     * Map next positional input value if the input value is not used. If input value already used,
     * the first parameter that is supported is used or a direct mapping of argPos to parameter position.
     * If not input and will be direct mapped to null.
     * @param inputArgPos argument position of source including fixed input values
     * @param type of the parameter
     * @return this instance
     */
    public ParameterSetMapper registerInputValue(int inputArgPos, Class type) {
        // Added to the end of the mapper list, so it is tried after every mapper registered
        // earlier.
        this.register(new InputParameterMapper(inputArgPos, type));
        return this;
    }

    /**
     * Map next positional input instance using provided locator. If input value already used,
     * the first parameter that is supported is used or a direct mapping of argPos to parameter position.
     * If not input and will be direct mapped to null.
     * @param inputArgPos argument position of source including fixed input values
     * @param locator to transform input added using this mapper
     * @param type of the parameter
     * @return this instance
     */
    public ParameterSetMapper registerInputValue(int inputArgPos, TransformLocator locator, Class type) {
        this.register(new InputTransformParameterMapper(locator, inputArgPos, type));
        return this;
    }

    /**
     * Map next positional input instance using transform factory. If input value already used,
     * the first parameter that is supported is used or a direct mapping of argPos to parameter position.
     * If not input and will be direct mapped to null.
     * @param inputArgPos argument position of source including fixed input values
     * @param type of the parameter
     * @return this instance
     */
    public ParameterSetMapper registerInputFactory(int inputArgPos, Class type) {
        this.register(new InputFactorySourceParameterMapper(inputArgPos, type));
        return this;
    }

    /**
     * Create instance from input expression and use result for method argument. 
     * Mappers are tested on input based on parameter type.
     * If no input is available or parameter is already satisfied one or more of, the parameter mapping fails.
     *
     * @param inputArgPos argument position of source including fixed input values
     * @param type of the parameter
     * @return this instance
     */
    public ParameterSetMapper registerInputExpression(int inputArgPos, Class type) {
        this.register(ExpressionParameterMapper.onInput(inputArgPos, type));
        return this;
    }

    /**
     * Register default handler of java positional parameters and returns it
     * @param argOffset next argument position to provide
     * @return mapper handling parameters not satisfied in positional order
     */
    public PositionalParameterDefaultMapper elseDefaultPositionalArgs(final int argOffset) {
        // The offset skips inputs already used. With 2 fixed inputs, offset 2 sends the first
        // unmapped parameter to input index 2.
        PositionalParameterDefaultMapper mapper = new PositionalParameterDefaultMapper(argOffset);
        registerDefault(mapper);
        return mapper;
    }

    /**
     * Register default handler to set all parameters not satisfied to null.
     * @return this instance
     */
    public ParameterSetMapper elseNull() {
        return elseSet(null);
    }

    /**
     * Register default handler to set all parameters not satisfied to the provided value.
     * @param defValue to set for default
     * @return this instance
     */
    public ParameterSetMapper elseSet(final Object defValue) {
        // Every unmapped parameter gets the same defValue instance. A null value will fail when
        // the method takes a primitive.
        registerDefault(new ParameterDefaultMapper() {

            @Override
            public ParameterMapping mapParameter(ParameterMapping[] mappings, int pos, Parameter parameter) {
                return new ValueParameterMapping(defValue);
            }

        });
        return this;
    }

    /**
     * Register default handler to mark remaining parameters not satisfied as excluded.
     * Excluded parameters are wrapped methods that lower priority to position argument methods.
     * Excluded parameters result in a null value being injected to method and should be avoided
     * when injecting primitives as it will cause a NullPointerException when unboxing null to primitive.
     * @return this instance
     */
    public ParameterSetMapper elseExclude() {
        registerDefault(new ParameterDefaultMapper() {

            @Override
            public ParameterMapping mapParameter(ParameterMapping[] mappings, int pos, Parameter parameter) {
                return new ParameterMapping.Excluded(parameter);
            }

        });
        return this;
    }

    /**
     *  Maps parameters of this method and returns mapper for stop this and parameters
     * @param method to set mapping for
     * @return ParameterSetMapping for this and parameters
     */
    public ParameterSetMapping mapParameters(Method method) {
        return mapParameters(Parameter.getParameters(method));
    }

    /**
     * Maps parameters of this method and returns mapper for stop this and parameters
     * @param method to set mapping for
     * @return ParameterSetMapping for this and parameters
     */
    public MethodMapping mapMethod(Method method) {
        Parameter[] parameters = Parameter.getParameters(method);
        ParameterSetMapping mapping = mapParameters(parameters);
        return new MethodMapping(method, parameters, mapping);
    }

    /**
     * Returns instance that contain factories for converting instance arguments into ParameterSet. This method uses
     * registered mappers in order to find the ParameterMapping used.
     * The defaultMapper is used in the case that a mapping is not found in the order mappers added.
     * Next mapper will be used to receive ValueParameterMapping for a parameter as there is no easy way to
     * map arguments that are not set as always null.
     *
     * @param parameters to map
     * @return parameters mappings for provided parameters
     */
    public ParameterSetMapping mapParameters(Parameter[] parameters) {
        // Starts at -1 so the first parameter sent to the default mapper receives index 0.
        int unmappedPos = -1;
        ParameterMapping[] mappings = new ParameterMapping[parameters.length];
        for (Parameter parameter : parameters) {
            for (ParameterMapper mapper : mapperList) {
                ParameterMapping mapping = mapper.mapParameter(parameter);
                if (mapping != null) {
                    // Indexed by the parameter's own position, which must be below
                    // parameters.length.
                    mappings[parameter.position] = mapping;
                    break;
                }
            }
            if (mappings[parameter.position] == null) {
                //no registered factory
                if (defaultMapper != null) {
                    // Counts only parameters handled by the default mapper. For (a mapped, b
                    // unmapped, c unmapped), b gets 0 and c gets 1.
                    unmappedPos++;
                    mappings[parameter.position] = defaultMapper.mapParameter(mappings, unmappedPos, parameter);
                }
                // Also covers a default mapper that itself returns null for this parameter.
                if (mappings[parameter.position] == null) {
                    throw new FatalException("Unable to find ParameterMapping for " + parameter);
                }

            }
        }
        // The constructor removes Excluded mappings, so the result may have fewer holders than the
        // method has parameters.
        return new ParameterSetMapping(mappings);
    }

}
