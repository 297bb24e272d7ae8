/*
 * Passes the input at a fixed position through without any conversion. The class is both mapper
 * and mapping: mapParameter returns this object whenever ReflectUtil.isSubType accepts inputType
 * and the parameter's type. One instance therefore serves every parameter it matches, and it
 * reports inputType rather than the parameter's type from getType.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;

import java.util.List;

/**
 * Direct mapping for a context arg.
 * The parameter type must be the same or a subtype of the context type.
 */
public class InputParameterMapper
        implements ParameterMapper, InputParameterMapping
{
   private final int position;
   private final Class inputType;

   public InputParameterMapper(int position, Class inputType)
   {
      this.position = position;
      this.inputType = inputType;
   }

   @Override
   public ParameterMapping mapParameter(Parameter parameter)
   {
      if (ReflectUtil.isSubType(inputType, parameter.getType()))
      {
         return this;
      }
      return null;
   }

   @Override
   public String toString()
   {
      return String.format("#%d:<%s>", position, inputType.getSimpleName());
   }

   @Override
   public ParameterHolder toParameterHolder(List inputs)
   {
      // Nothing checks the input's type here, and an out-of-range position throws from List.get.
      return new ValueParameterHolder(inputs.get(position));
   }

   @Override
   public int getInputArgPos()
   {
      return position;
   }

   @Override
   public Class getInputType()
   {
      return inputType;
   }

   @Override
   public Class getType()
   {
      return inputType;
   }


}
