/*
 * Supplies a parameter value by asking the Factory for an instance on each get, wrapping any
 * exception in FatalException. close closes the factory.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.util.Factory;
import welmevia.shared.util.FatalException;

public class FactoryParameterHolder
        implements ParameterHolder
{
   private final Factory factory;

   public FactoryParameterHolder(Factory factory)
   {
      this.factory = factory;
   }

   @Override
   public Object get()
   {
      try
      {
         return factory.getInstance();
      }
      catch (Exception ex)
      {
         throw new FatalException(ex);
      }
   }

   @Override
   public void close()
   {
      factory.close();
   }
}
