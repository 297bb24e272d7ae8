/*
 * Callback interface that ProxyBuilder.newProxy hands to InvocationProxyHandler.
 */
package welmevia.shared.reflect;

import java.lang.reflect.Method;

public interface ProxyHandler
{

   Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
}
