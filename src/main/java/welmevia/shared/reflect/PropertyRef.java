/*
 * Binds a Property to one object so that the property can be read and written as a MutableRef.
 */
package welmevia.shared.reflect;

import welmevia.shared.collection.MutableRef;

public class PropertyRef<T> implements MutableRef<T>
{

   /**
    * Resolves the property with BeanProperty.getProperty on the instance's runtime class and
    * throws ReflectionException when that returns null.
    */
   public MutableRef<T> newRef(Object instance, String propertyName, Class<T> type) throws ReflectionException
   {
      Property property = BeanProperty.getProperty(instance.getClass(), propertyName, type);
      if(property == null)
         throw new ReflectionException("Property not found", instance.getClass(), propertyName);
      return new PropertyRef<T>(property, instance);
   }

   private final Property property;
   private final Object instance;


   public PropertyRef(Property property, Object instance)
   {
      this.property = property;
      this.instance = instance;
   }


   public Class<T> getType()
   {
      return property.getType();
   }


   @Override
   public MutableRef<T> setValue(T value)
   {
      property.setProperty(instance, value);
      // Returns this so that calls can be chained.
      return this;
   }


   @Override
   public T get()
   {
      // Unchecked cast, so a value of the wrong type surfaces as a ClassCastException at the
      // caller.
      return (T)property.getProperty(instance);
   }


   @Override
   public String toString()
   {
      return "(" + property.toString() + ":" + instance + ")";
   }
}
