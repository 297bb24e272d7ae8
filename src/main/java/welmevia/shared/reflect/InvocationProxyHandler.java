/*
 * Adapts a ProxyHandler to java.lang.reflect.InvocationHandler for dynamic proxies. toString,
 * equals and hashCode are answered by the handler object itself, and every other call is forwarded
 * with a non-null argument array.
 */
package welmevia.shared.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class InvocationProxyHandler implements InvocationHandler {
    private final ProxyHandler handler;

    public InvocationProxyHandler(ProxyHandler handler) {
        this.handler = handler;
    }

    public Object invoke(Object instance, Method method, Object[] args) throws Throwable {
        // A proxy passes null for a method with no parameters, so an array of that length (zero)
        // is built and the handler never receives null.
        if (args == null) {
            args = new Object[method.getParameterTypes().length];
        }

        // Methods are recognised only by name and argument count, so any one-argument equals goes
        // to handler.equals.
        if ("toString".equals(method.getName()) && args.length == 0) {
            return handler.toString();
        }

        if ("equals".equals(method.getName()) && args.length == 1) {
            return handler.equals(args[0]);
        }

        if ("hashCode".equals(method.getName()) && args.length == 0) {
            return handler.hashCode();
        }

        return handler.invoke(instance, method, args);
    }
}
