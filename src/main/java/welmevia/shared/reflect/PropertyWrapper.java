/*
 * Forwards every Property call, including toString, unchanged to the wrapped property. A subclass
 * can therefore override just the calls it needs to change.
 */
package welmevia.shared.reflect;

import java.lang.annotation.Annotation;

public class PropertyWrapper implements Property
{

   private final Property property;


   /**
    * Every method dereferences property, so a null argument here leads to a NullPointerException
    * at the first forwarded call.
    */
   public PropertyWrapper(Property property)
   {
      this.property = property;
   }


   @Override
   public String getName()
   {
      return property.getName();
   }


   @Override
   public Class getType()
   {
      return property.getType();
   }


   @Override
   public Class getDeclaringClass()
   {
      return property.getDeclaringClass();
   }


   @Override
   public <T extends Annotation> T getAnnotation(Class<T> type)
   {
      return property.getAnnotation(type);
   }


   @Override
   public boolean hasSetter()
   {
      return property.hasSetter();
   }


   @Override
   public boolean hasGetter()
   {
      return property.hasGetter();
   }


   @Override
   public void setProperty(Object instance, Object value)
   {
      property.setProperty(instance, value);
   }


   @Override
   public Object getProperty(Object instance)
   {
      return property.getProperty(instance);
   }


   @Override
   public String toString()
   {
      return property.toString();
   }
}
