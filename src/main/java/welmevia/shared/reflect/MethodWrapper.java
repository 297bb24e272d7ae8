/*
 * Wraps one Method and caches its parameter annotations when constructed, so
 * getParameterAnnotation scans them by position without asking the Method again.
 */
package welmevia.shared.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class MethodWrapper
{
   private final Method method;
   private final Annotation[][] allParamAnns;


   public MethodWrapper(Method method)
   {
      this.method = method;
      allParamAnns = method.getParameterAnnotations();
   }


   public String getMethodName()
   {
      return method.getName();
   }


   public Class getReturnType()
   {
      return method.getReturnType();
   }


   public Class<?>[] getParameterTypes()
   {
      return method.getParameterTypes();
   }


   public <T extends Annotation> T getMethodAnnotation(Class<T> type)
   {
      return method.getAnnotation(type);
   }


   /**
    * Returns the first annotation at position pos that is an instance of type, or null if there is
    * none. A pos outside the parameter range throws ArrayIndexOutOfBoundsException.
    */
   public <T extends Annotation> T getParameterAnnotation(int pos, Class<T> type)
   {
      for(Annotation annotation : allParamAnns[pos])
      {
         if(type.isInstance(annotation))
            return type.cast(annotation);
      }
      return null;
   }
}
