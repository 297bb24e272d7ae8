/*
 * A Property backed by a Setter and a Getter instead of a field or bean method, with a fixed name,
 * declaring type and value type. Either accessor may be null, in which case setProperty does
 * nothing and getProperty returns null. It never reports annotations.
 */
package welmevia.shared.reflect;

import welmevia.shared.util.AssertUtil;

import java.lang.annotation.Annotation;

public class SyntheticProperty<I, T>
        implements Property
{
   private final String name;
   private final Class<I> instanceType;
   private final Class<T> type;
   private final Setter<I, T> setter;
   private final Getter<I, T> getter;

   public SyntheticProperty(String name, Class<I> instanceType, Class<T> type, Setter<I, T> setter, Getter<I, T> getter)
   {
      this.name = name;
      this.instanceType = instanceType;
      this.type = type;
      this.setter = setter;
      this.getter = getter;
   }


   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public Class getType()
   {
      return type;
   }

   @Override
   public Class getDeclaringClass()
   {
      return instanceType;
   }

   @Override
   public <T extends Annotation> T getAnnotation(Class<T> type)
   {
      return null;
   }

   @Override
   public boolean hasSetter()
   {
      return setter != null;
   }

   @Override
   public boolean hasGetter()
   {
      return getter != null;
   }


   @Override
   public void setProperty(Object instance, Object value)
   {
      if (hasSetter())
      {
         // Both the instance and the value are checked against the declared types by AssertUtil
         // before the casts. Class.cast lets a null value through as null.
         AssertUtil.assertTypeIs(instanceType, instance);
         AssertUtil.assertTypeIs(type, value);

         setter.setProperty(instanceType.cast(instance), type.cast(value));
      }
   }

   @Override
   public Object getProperty(Object instance)
   {
      // When there is no getter, any instance, even one of the wrong type, yields null with no
      // check.
      if (hasGetter())
      {
         AssertUtil.assertTypeIs(instanceType, instance);
         return getter.getProperty(instanceType.cast(instance));
      }
      return null;
   }
}
