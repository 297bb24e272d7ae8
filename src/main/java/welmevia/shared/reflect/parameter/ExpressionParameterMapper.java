/*
 * Maps a parameter that carries the EL annotation by compiling the annotation's expression into an
 * MvelConverter from inputType to the parameter's type. The converter is applied to the input at
 * the configured position. Parameters without the annotation get null.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.event.EL;
import welmevia.shared.event.MvelConverter;
import welmevia.shared.reflect.Parameter;
import welmevia.shared.transform.Converter;

/**
 * Transform mapping that uses EL
 */
public class ExpressionParameterMapper
        implements ParameterMapper
{
   private final int position;
   private final Class inputType;

   static public ExpressionParameterMapper onInput(int pos, Class inputType)
   {
      return new ExpressionParameterMapper(pos, inputType);
   }

   public ExpressionParameterMapper(int position, Class inputType)
   {
      this.position = position;
      this.inputType = inputType;
   }

   @Override
   public ParameterMapping mapParameter(Parameter parameter)
   {
      EL ann = parameter.getAnnotation(EL.class);
      if (ann == null)
      {
         return null;
      }
      String expression = ann.value();
      // A new converter is built for each parameter this mapper accepts.
      Converter converter = new MvelConverter<>(inputType, parameter.getType(), expression);
      return new TransformInputParameterMapping(inputType, position, parameter, converter);
   }
}
