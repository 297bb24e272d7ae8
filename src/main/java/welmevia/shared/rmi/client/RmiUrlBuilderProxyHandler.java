/*
 * A proxy whose calls build a URL instead of sending a request. invoke converts the arguments into
 * a parameter map the same way the client handler does and adds the "_ua" hash for secure methods.
 * It then stores the template's URL for the host in lastUrl and returns null, and the proxy
 * handler's toString reports that URL. lastUrl is volatile and shared by every call on one proxy,
 * so a read gives the URL from the latest call on any thread.
 */
package welmevia.shared.rmi.client;

import welmevia.shared.reflect.ProxyBuilder;
import welmevia.shared.reflect.ProxyHandler;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiSecureToken;
import welmevia.shared.rmi.internal.RmiInterfaceModel;
import welmevia.shared.rmi.internal.RmiMethodModel;
import welmevia.shared.rmi.internal.RmiParameterModel;
import welmevia.shared.util.FatalException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RmiUrlBuilderProxyHandler<T> implements Serializable {
    protected static final Logger log = Logger.getLogger(RmiUrlBuilderProxyHandler.class);

    private final RmiInterfaceModel<T> interfaceModel;
    private final String host;
    private final T proxy;

    /**
     * Null until the first call; after that it holds the most recent URL.
     */
    volatile private String lastUrl = null;

    public RmiUrlBuilderProxyHandler(final RmiInterfaceModel<T> interfaceModel, final String host) {
        this.interfaceModel = interfaceModel;
        this.host = host;

        final RmiUrlBuilderProxyHandler<T> self = this;
        ProxyHandler handler = new ProxyHandler() {
            @Override
            public String toString() {
                // Before any call, it falls back to the interface's simple name and the host.
                if (lastUrl == null)
                    return String.format("Proxy(%s->%s)",interfaceModel.getInterfaceType().getSimpleName(), host);
                else
                    return lastUrl;
            }
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                return self.invoke(method, args);
            }
        };
        this.proxy = ProxyBuilder.newProxy(this.interfaceModel.getInterfaceType(), handler);
    }

    public T getProxy() {
        return proxy;
    }

    private Object invoke(Method method, Object[] args) throws Throwable {
        RmiMethodModel methodModel = interfaceModel.getMethod(method);
        if (methodModel == null)
            throw new FatalException("RmiMethod not found for " + ReflectUtil.toString(method));
        log.debug("building url " + methodModel);

        // TRANSFORM
        Map<String, String> parameterMap = new HashMap<String, String>();
        for(RmiParameterModel paramModel: methodModel.getParameters())
            paramModel.clientToRequestParameter(args, parameterMap);
        // Added after all parameters so the hash covers them and appears in the built URL.
        if (methodModel.isSecure())
            RmiSecureToken.addHash(parameterMap);

        lastUrl = methodModel.getTemplate().toUrl(host, parameterMap);
        // Every call returns null; the result is read through toString instead.
        return null;
    }

    @Override
    public String toString() {
        return String.format("ProxyUrlBuilder(%s->%s)",interfaceModel.getInterfaceType().getSimpleName(), host);
    }
}
