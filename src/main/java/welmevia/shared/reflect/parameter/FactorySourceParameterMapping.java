package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.Parameter;
import welmevia.shared.util.FactorySource;

import java.util.List;

/**
 * provide factory access to lookup instances of type or create instances of type.
 * typically used for a factoring construct where we wish to create other instances
 * or possibly lookup transform from the current transform context.
 */
public class FactorySourceParameterMapping
        implements ParameterMapping
{
   private final Parameter parameter;
   private final FactorySource factorySource;

   public FactorySourceParameterMapping(Parameter parameter, FactorySource factorySource)
   {
      this.parameter = parameter;
      this.factorySource = factorySource;
   }

   @Override
   public ParameterHolder toParameterHolder(List inputs)
   {
      // The inputs are ignored. Each call opens a new factory labelled with this class's simple
      // name, and it is closed only through the returned holder's close.
      return new FactoryParameterHolder(factorySource.open(getClass().getSimpleName()));
   }

   @Override
   public Class getType()
   {
      return parameter.getType();
   }
}
