/*
 * Read and write access to a named, typed value of an object, where either accessor may be absent.
 */
package welmevia.shared.reflect;

import java.lang.annotation.Annotation;

public interface Property
{

   String getName();


   Class getType();


   Class getDeclaringClass();


   <T extends Annotation> T getAnnotation(Class<T> type);


   boolean hasSetter();


   boolean hasGetter();


   void setProperty(Object instance, Object value);


   Object getProperty(Object instance);
}
