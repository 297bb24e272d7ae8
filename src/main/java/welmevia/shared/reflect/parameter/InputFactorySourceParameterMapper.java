/*
 * Accepts any parameter whose type is inputType or a subtype of it, and binds it to the input at
 * position. That input must be a FactorySource when the holder is built.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;

public class InputFactorySourceParameterMapper
        implements ParameterMapper
{
   private final int position;
   private final Class inputType;

   public InputFactorySourceParameterMapper(int position, Class inputType)
   {
      this.position = position;
      this.inputType = inputType;
   }

   @Override
   public ParameterMapping mapParameter(Parameter parameter)
   {
      if (!inputType.isAssignableFrom(parameter.getType()))
      {
         return null;
      }
      return new InputFactorySourceParameterMapping(inputType, position, parameter);
   }
}
