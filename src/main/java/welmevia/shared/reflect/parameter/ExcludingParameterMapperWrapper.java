/*
 * Turns any parameter that the wrapped mapper would map into an Excluded mapping and discards the
 * wrapped mapping itself. Parameters the wrapped mapper rejects still yield null.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

/**
 * marks every parameter matched by the wrapped mapper as excluded
 */
public class ExcludingParameterMapperWrapper
        implements ParameterMapper
{
   private final ParameterMapper mapper;

   public ExcludingParameterMapperWrapper(ParameterMapper mapper)
   {
      this.mapper = mapper;
   }

   @Override
   public ParameterMapping mapParameter(Parameter parameter)
   {
      ParameterMapping mapping = mapper.mapParameter(parameter);
      if (mapping != null)
      {
         return new ParameterMapping.Excluded(parameter);
      }
      return null;
   }
}
