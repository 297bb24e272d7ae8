/*
 * Factory methods for a SyntheticProperty built with null as its last two constructor arguments.
 * The overloads fill in the name "#null#" and Object.class for the instance and property types
 * when these are omitted.
 */
package welmevia.shared.reflect;

public class NullProperty<I, T> extends SyntheticProperty<I, T>
{
   public static <I, T> NullProperty<I, T> newInstance(String name, Class<I> instanceType, Class<T> propertyType)
   {
      return new NullProperty<I, T>(name, instanceType, propertyType);
   }


   public static <I, T> NullProperty<I, T> newInstance(Class<I> instanceType, Class<T> propertyType)
   {
      return newInstance("#null#", instanceType, propertyType);
   }


   public static NullProperty<Object, Object> newInstance(String name)
   {
      return newInstance(name, Object.class, Object.class);
   }


   public static NullProperty<Object, Object> newInstance()
   {
      return newInstance(Object.class, Object.class);
   }


   public NullProperty(String name, Class<I> instanceType, Class<T> propertyType)
   {
      super(name, instanceType, propertyType, null, null);
   }

   /**
    * Shared instance named "#null#" with Object types, created through newInstance(String).
    */
   public static NullProperty NULL = NullProperty.newInstance("#null#");
}
