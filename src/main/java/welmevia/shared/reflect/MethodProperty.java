/*
 * Pairs an optional getter and setter Method into a Property, locating them by name through
 * MethodFinder and invoking them reflectively. The static getProperty finds the getter first and
 * takes its return type as the type the setter must accept. The instance makes both methods
 * accessible. It wraps reflective failures from setProperty and getProperty in
 * ReflectionException.
 */
package welmevia.shared.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class MethodProperty implements Property
{
   protected static final Logger log = Logger.getLogger(MethodProperty.class);

   public static MethodProperty getProperty(Class declaring, String getterName, String setterName)
   {
      return getProperty(declaring, getterName, setterName, null);
   }

   /**
    * Lookups use findFirstDeclared, so non-public methods in the class and its superclasses are
    * found. A name that is given but not found throws IllegalArgumentException, and null is
    * returned only when both names are null.
    */
   public static MethodProperty getProperty(Class declaring, String getterName, String setterName, Class valueType)
   {
      Method getter = null;
      if(getterName != null)
      {
         MethodFinder getterFinder = new MethodFinder().whereNameEquals(getterName).whereParameterCount(0);
         if(valueType != null)
         {
            getterFinder = getterFinder.whereReturnTypeEquals(valueType);
         }
         getter = getterFinder.findFirstDeclared(declaring);
         if(getter == null)
            throw new IllegalArgumentException(String.format("Method not found %s.%s()", declaring.getSimpleName(), getterName));
         // Replaces any caller-supplied valueType with the getter's return type, so the setter
         // search below requires exactly that parameter type.
         valueType = getter.getReturnType();
      }

      Method setter = null;
      if(setterName != null)
      {
         MethodFinder setterFinder = new MethodFinder().whereNameEquals(setterName).whereParameterCount(1);
         if(valueType != null)
            setterFinder = setterFinder.whereParameters(valueType);
         setter = setterFinder.findFirstDeclared(declaring);
         if(setter == null)
         {
            if(valueType != null)
               throw new IllegalArgumentException(String.format("Method not found %s.%s(%s)", declaring.getSimpleName(), setterName, valueType.getSimpleName()));
            throw new IllegalArgumentException(String.format("Method not found %s.%s(?)", declaring.getSimpleName(), setterName));
         }
      }

      if(getter == null && setter == null)
         return null;

      // The property is named after the getter method when there is one: getProperty(Person.class,
      // "getAge", "setAge") is named "getAge".
      String name = getterName != null ? getterName : setterName;
      return new MethodProperty(name, setter, getter);
   }

   private final String name;
   private final Method setter;
   private final Method getter;


   /**
    * At least one method is required; the NullPointerException names the property. setAccessible
    * here lets later invocations reach non-public methods.
    */
   public MethodProperty(String name, Method setter, Method getter)
   {
      this.name = name;
      this.setter = setter;
      this.getter = getter;

      if(setter == null && getter == null)
      {
         throw new NullPointerException("Setter and Getter null for property \"" + name + "\"");
      }

      if(setter != null && !setter.isAccessible())
      {
         setter.setAccessible(true);
      }
      if(getter != null && !getter.isAccessible())
      {
         getter.setAccessible(true);
      }
   }


   @Override
   public String getName()
   {
      return name;
   }


   @Override
   public Class getType()
   {
      // The getter's return type wins when both methods exist. Without a getter, the constructor
      // guarantees a setter, and its single parameter type is used.
      if(hasGetter())
         return getter.getReturnType();
      else
         return setter.getParameterTypes()[0];
   }


   @Override
   public Class getDeclaringClass()
   {
      if(hasGetter())
         return getter.getDeclaringClass();
      else
         return setter.getDeclaringClass();
   }


   @Override
   public <T extends Annotation> T getAnnotation(Class<T> type)
   {
      // The getter is checked before the setter, so an annotation present on both is taken from
      // the getter.
      if(getter != null)
      {
         T ann = getter.getAnnotation(type);
         if(ann != null)
            return ann;
      }
      if(setter != null)
      {
         T ann = setter.getAnnotation(type);
         if(ann != null)
            return ann;
      }
      return null;
   }


   @Override
   public boolean hasSetter()
   {
      return setter != null;
   }


   public Method getSetterMethod()
   {
      return setter;
   }


   @Override
   public boolean hasGetter()
   {
      return getter != null;
   }


   public Method getGetterMethod()
   {
      return getter;
   }


   @Override
   public void setProperty(Object instance, Object value)
   {
      if(setter == null)
         throw new UnsupportedOperationException("No Setter for Property " + toString());

      // Each reflective failure, including a null instance for an instance method, becomes a
      // ReflectionException carrying the declaring class, method name, instance and value.
      try
      {
         setter.invoke(instance, value);
      } catch(NullPointerException ex)
      {
         throw new ReflectionException(ex, setter.getDeclaringClass(), setter.getName(), instance, value);
      } catch(IllegalArgumentException ex)
      {
         throw new ReflectionException(ex, setter.getDeclaringClass(), setter.getName(), instance, value);
      } catch(IllegalAccessException ex)
      {
         throw new ReflectionException(ex, setter.getDeclaringClass(), setter.getName(), instance, value);
      } catch(InvocationTargetException ex)
      {
         throw new ReflectionException(ex, setter.getDeclaringClass(), setter.getName(), instance, value);
      }
   }


   @Override
   public Object getProperty(Object instance)
   {
      if(!hasGetter())
         throw new UnsupportedOperationException("No Getter for Property " + toString());
      try
      {
         return getter.invoke(instance);

      } catch(IllegalArgumentException ex)
      {
         throw new ReflectionException(ex, getter.getDeclaringClass(), getter.getName(), instance);
      } catch(IllegalAccessException ex)
      {
         throw new ReflectionException(ex, getter.getDeclaringClass(), getter.getName(), instance);
      } catch(InvocationTargetException ex)
      {
         throw new ReflectionException(ex, getter.getDeclaringClass(), getter.getName(), instance);
      }
   }


   @Override
   public String toString()
   {
      // Formats as Declaring.name:Type, for example "Person.getAge:int".
      if(hasGetter())
         return String.format("%s.%s:%s", getter.getDeclaringClass().getSimpleName(), name, getter.getReturnType().getSimpleName());
      else
         return String.format("%s.%s:%s", setter.getDeclaringClass().getSimpleName(), name, setter.getParameterTypes()[0].getSimpleName());
   }
}
