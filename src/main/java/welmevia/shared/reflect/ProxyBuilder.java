/*
 * Creates a dynamic proxy for one interface type whose calls go to a ProxyHandler through
 * InvocationProxyHandler, using ProxyBuilder's class loader.
 */
package welmevia.shared.reflect;

import java.lang.reflect.Proxy;

public class ProxyBuilder
{


   public static <T> T newProxy(Class<T> type, ProxyHandler handler)
   {
      Class loader = ProxyBuilder.class;

      // Proxy.newProxyInstance throws IllegalArgumentException if type is not an interface or is
      // not visible from this loader.
      Object proxy = Proxy.newProxyInstance(loader.getClassLoader(),
         new Class[]{type},
         new InvocationProxyHandler(handler));

      return type.cast(proxy);
   }
}
