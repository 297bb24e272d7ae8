package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

import java.util.List;

/**
 * Converts the combined input list, with fixed inputs first, into a holder for one method
 * parameter.
 */
public interface ParameterMapping {

    /**
     * Returns ParameterHolder for provided list of input parameters.
     * @param inputs to extract parameter values from
     * @return holder or instance associated with parameter
     */
    ParameterHolder toParameterHolder(List inputs);

    /**
     * Type of the parameter. Could be a superclass of what is returned by the resulting ParameterHolder.
     * For example mapping em> inject a sub class of lowest common parent would still return its actual type.
     * Only ParameterHolders should use this method when used where it could be the actual type.
     * @return type of the parameter in question
     */
    Class getType();

    /**
     * Parameter is excluded. The value returned is always null.
     * This prevents any attempt to map an unmapped parameter again.
     */
    public static class Excluded implements ParameterMapping {

        /**
         * Kept so ParameterSetMapping can report the excluded parameter's type through
         * getExcludedArgs.
         */
        private final Class type;

        public Excluded(Class type) {
            this.type = type;
        }

        public Excluded(Parameter parameter) {
            this(parameter.getType());
        }

        /**
         * ParameterSetMapping drops Excluded mappings from its list, so this is not reached
         * through toParameterSet.
         */
        @Override
        public ParameterHolder toParameterHolder(List inputs) {
            return new ValueParameterHolder(null);
        }

        @Override
        public Class getType() {
            return type;
        }

    }
}
