package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.StringUtil;

import java.util.List;

/**
 * provide factory access to lookup instances of type or create instances of type.
 * typically used for a factoring construct where we wish to create other instances
 * or possibly lookup transform from the current transform context.
 */
public class InputFactorySourceParameterMapping
        implements InputParameterMapping
{
   private final Class inputType;
   private final int position;
   private final Parameter parameter;

   public InputFactorySourceParameterMapping(Class inputType, int position, Parameter parameter)
   {
      this.inputType = inputType;
      this.parameter = parameter;
      this.position = position;
   }

   @Override
   public ParameterHolder toParameterHolder(List inputs)
   {
      // The position is checked first so the error names the inputs rather than failing inside
      // get.
      if (position < 0 || position >= inputs.size())
      {
         throw new IndexOutOfBoundsException(String.format("Input %d is out of bounds on inputs: %s", position, inputs));
      }
      Object input = inputs.get(position);
      // The runtime value must be a FactorySource whatever inputType says. Null fails here too.
      if (!(input instanceof FactorySource))
      {
         throw new ClassCastException(String.format("#%d %s is not FactorySource", position, StringUtil.toStringDebug(input)));
      }
      FactorySource factorySource = (FactorySource) input;
      // Opens a new factory on every call, and the returned holder closes it.
      return new FactoryParameterHolder(factorySource.open(getClass().getSimpleName()));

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
      return parameter.getType();
   }
}
