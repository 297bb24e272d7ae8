package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * For a set of method parameters this holds factories to transform input into parameters for each use.
 * 
 */
public class ParameterSetMapping {

    private final ParameterMapping[] mappings;
    private final Class[] excludedArgs;
    private final Class[] extraInputArgs;
    /**
     * Inputs added here come before call inputs, so every mapping position counts them first.
     */
    private final List fixedInputs = new LinkedList();

    public ParameterSetMapping(Method method) {
        this(Parameter.getParameters(method));
    }

    /**
     * Each parameter is read from the input at its own index, and none are excluded.
     */
    public ParameterSetMapping(Parameter[] parameters) {
        mappings = new ParameterMapping[parameters.length];
        excludedArgs = new Class[0];
        extraInputArgs = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            mappings[i] = new DirectExtraInputParameterMapping(i, parameters[i].getType());
            extraInputArgs[i] = parameters[i].getType();
        }
    }

    /**
     * Excluded mappings are dropped and only their types are kept. Extra-input types follow
     * mapping order and may repeat.
     */
    public ParameterSetMapping(ParameterMapping[] mappings) {
        List<ParameterMapping> mappingList = new ArrayList<ParameterMapping>(mappings.length);
        List<Class> excludedTypes = new ArrayList<Class>(mappings.length);
        List<Class> extraInputTypes = new ArrayList<Class>(mappings.length);
        Map<Class,Object> internalTypeInput = new TreeMap<Class,Object>();
        for (ParameterMapping mapping : mappings) {
            if (mapping instanceof ParameterMapping.Excluded) {
                excludedTypes.add(mapping.getType());
            } else {
                mappingList.add(mapping);
                if (mapping instanceof ExtraInputParameterMapping) {
                    ExtraInputParameterMapping inputMapping = (ExtraInputParameterMapping) mapping;
                    extraInputTypes.add(inputMapping.getInputType());
                }
            }
        }
        this.mappings = mappingList.toArray(new ParameterMapping[mappingList.size()]);
        this.excludedArgs = excludedTypes.toArray(new Class[excludedTypes.size()]);
        this.extraInputArgs = extraInputTypes.toArray(new Class[extraInputTypes.size()]);
    }

    /**
     * Returns Class for parameters which are excluded. An excluded parameter is unmodifiable and always set to null.
     * This allows exclusion of parameters(generally too hard to handle) but without discarding the rest of the parameters.
     * @return classes of parameter types excluded
     */
    public Class[] getExcludedArgs() {
        return excludedArgs;
    }

    /**
     * Class for input required from to make ParameterSet. This often includes duplicate that should be mapped where possible
     * to multiple parameters.
     * @return class of input required from
     */
    public Class[] getExtraInputArgs() {
        return extraInputArgs;
    }

    /**
     * Add some inputs that will always be added before other defined inputs supplied on calls to {@link ParameterSetMapping}.
     * @param inputs to be added before other inputs provided on calls to {@link ParameterSetMapping}
     */
    public ParameterSetMapping addInput(Object... inputs) {
        // With two fixed inputs, the first value passed to toParameterSet lands at index 2.
        fixedInputs.addAll(Arrays.asList(inputs));
        return this;
    }

    /**
     * Returns ParameterSet using provided input
     * @param inputs to convert into parameters
     * @return ParameterSet for provided inputs and fixed inputs
     */
    public ParameterSet toParameterSet(Object... inputs) {
        List inputList = Collections.emptyList();
        // A null varargs array is treated like no inputs.
        if (inputs != null) {
            inputList = Arrays.asList(inputs);

        }
        return toParameterSet(inputList);
    }

    /**
     * Returns ParameterSet using provided input
     * @param inputs to convert into parameters
     * @return ParameterSet for provided inputs and fixed inputs
     */
    public ParameterSet toParameterSet(List inputs) {
        if(inputs == null) {
            inputs = Collections.emptyList();
        }
        // A fresh list on every call, so fixedInputs is never changed by a call.
        List allInputs = new ArrayList(fixedInputs.size() + inputs.size());
        allInputs.addAll(fixedInputs);
        allInputs.addAll(inputs);

        //fill holders
        ParameterHolder[] holders = new ParameterHolder[mappings.length];
        for (int i = 0; i < holders.length; i++) {
            // Each call builds new holders. The resulting ParameterSet owns them and closes them.
            holders[i] = mappings[i].toParameterHolder(allInputs);
        }
        return new ParameterSet(holders);

    }

}
