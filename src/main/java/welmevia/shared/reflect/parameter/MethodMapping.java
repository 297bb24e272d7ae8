/*
 * Binds a Method to its Parameter array and to a ParameterSetMapping that turns caller arguments
 * into the method's actual arguments. invoke builds a ParameterSet from the given args, converts
 * it to an object array, calls the method reflectively and closes the set even when the call
 * fails. This lets holders such as factory-backed ones release what they opened. Equality and
 * hashing depend only on the method.
 */
package welmevia.shared.reflect.parameter;

import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.ReflectionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Defines the method mapping context to a method and its parameters.
 * typically used to build the parameterSet argument when invoking a method generically.
 */
public class MethodMapping
{
   public final Method method;
   public final Parameter[] parameters;
   public final ParameterSetMapping parameterSetMapping;

   /**
    * Only the first method whose name matches is used. When none matches, a ReflectionException
    * naming the type and method is thrown.
    */
   static public MethodMapping forMethod(Class type, String methodName)
   {
      Method method = new MethodFinder().whereNameEquals(methodName).findFirst(type);
      if (method == null)
      {
         throw new ReflectionException(String.format("Method not found %s.%s", type, methodName));
      }
      return new MethodMapping(method);
   }

   public MethodMapping(Method method)
   {
      this.method = method;
      this.parameters = Parameter.getParameters(method);
      this.parameterSetMapping = new ParameterSetMapping(parameters);
      // The method is made accessible once, up front, so non-public methods can be invoked later.
      if (!method.isAccessible())
      {
         method.setAccessible(true);
      }
   }

   public MethodMapping(Method method, Parameter[] parameters, ParameterSetMapping parameterSetMapping)
   {
      this.method = method;
      this.parameters = parameters;
      this.parameterSetMapping = parameterSetMapping;
      if (!method.isAccessible())
      {
         method.setAccessible(true);
      }
   }

   @Override
   public String toString()
   {
      return ReflectUtil.toString(method);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof MethodMapping))
      {
         return false;
      }
      MethodMapping that = (MethodMapping) o;
      return Objects.equals(method, that.method);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(method);
   }

   public Method getMethod()
   {
      return method;
   }

   public Parameter[] getParameters()
   {
      return parameters;
   }


   public ParameterSetMapping getParameterSetMapping()
   {
      return parameterSetMapping;
   }

   /**
    * Returns the extra input argument types from the ParameterSetMapping, not the method's
    * declared parameter types. matchesSignature compares a test method's declared types against
    * these.
    */
   public Class[] getParameterTypes()
   {
      return parameterSetMapping.getExtraInputArgs();
   }

   public Class getReturnType()
   {
      return method.getReturnType();
   }

   public boolean isReturnVoid()
   {
      // Both primitive void and the Void wrapper count as no result.
      return Void.TYPE.equals(method.getReturnType()) || Void.class.equals(method.getReturnType());
   }

   public <T extends Annotation> T getAnnotation(Class<T> annType)
   {
      return method.getAnnotation(annType);
   }

   public boolean matchesSignature(Method testMethod)
   {
      return ReflectUtil.hasSignature(testMethod.getParameterTypes(), getParameterTypes());
   }

   public boolean isStatic()
   {
      return Modifier.isStatic(method.getModifiers());
   }

   public Object invoke(Object instance, Object... args)
           throws InvocationTargetException, IllegalAccessException
   {
      ParameterSet parameterSet = parameterSetMapping.toParameterSet(args);
      try
      {
         Object[] realArgs = parameterSet.toObjects();

         try
         {
            return method.invoke(instance, realArgs);
         }
         catch (IllegalArgumentException ex)
         {
            // An argument mismatch is rethrown with a description of the attempted call placed on
            // a new line. InvocationTargetException from the method itself propagates unchanged.
            throw new IllegalArgumentException("\n" + ReflectUtil.toStringMethodCall(method, instance, realArgs), ex);
         }
      }
      finally
      {
         // Always runs, so every holder opened by toParameterSet is closed whether the call
         // returns, throws or fails in toObjects.
         parameterSet.close();
      }
   }
}
