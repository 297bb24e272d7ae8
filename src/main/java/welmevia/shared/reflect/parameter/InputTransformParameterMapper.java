/*
 * Maps a parameter when the locator has a converter from inputType to the parameter's type,
 * producing a TransformInputParameterMapping that converts the input at position. fromInputs
 * builds one mapper per input type, with positions following array order; for example, (A.class,
 * B.class) gives mappers for positions 0 and 1, both sharing the same locator.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * maps an input arg to a parameter through a transform found by the locator
 */
public class InputTransformParameterMapper
        implements ParameterMapper
{
   private final TransformLocator locator;
   private final int position;
   private final Class inputType;

   static public List<ParameterMapper> fromInputs(TransformLocator locator, Class... inputTypes)
   {
      List<ParameterMapper> factoryList = new ArrayList<>(inputTypes.length);
      for (int i = 0; i < inputTypes.length; i++)
      {
         ParameterMapper factory = new InputTransformParameterMapper(locator, i, inputTypes[i]);
         factoryList.add(factory);
      }
      return factoryList;
   }

   public InputTransformParameterMapper(TransformLocator locator, int position, Class inputType)
   {
      this.locator = locator;
      this.position = position;
      this.inputType = inputType;
   }

   @Override
   public ParameterMapping mapParameter(Parameter parameter)
   {
      // A null converter means no transform is known between the two types, and the parameter is
      // not mapped.
      Converter converter = locator.findTransform(inputType, parameter.getType());
      if (converter != null)
      {
         return new TransformInputParameterMapping(inputType, position, parameter, converter);
      }
      return null;
   }
}
