package welmevia.shared.rmi.client;

import welmevia.shared.http.HttpHost;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.internal.RmiAnnotatedBuilder;
import welmevia.shared.rmi.internal.RmiInterfaceModel;
import welmevia.shared.util.TimeDelta;

import java.io.Serializable;

/**
 * Client for Remote Method Invocation.
 * Use proxy objects to call remote methods; calls on them are passed over the network to the remote method.
 */
public class RmiClient<T> implements Serializable {
    private final RmiContext context;
    private final RmiInterfaceModel<T> interfaceModel;

    /**
     * Create client
     * @param context
     * @param interfaceClass
     * @param <T> Remote interface class
     * @return RmiClient
     */
    public static <T> RmiClient<T> newClient(RmiContext context, Class<T> interfaceClass) {
        return new RmiClient<T>(context, interfaceClass);
    }

    private TimeDelta timeoutConnecting = null;

    /**
     * Create client
     * @param context
     * @param interfaceClass
     */
    public RmiClient(RmiContext context, Class<T> interfaceClass) {
        this(context, new RmiAnnotatedBuilder(context).build(interfaceClass));
    }

    /**
     * Create client
     * @param context
     * @param interfaceModel
     */
    public RmiClient(RmiContext context, RmiInterfaceModel<T> interfaceModel) {
        this.context = context;
        this.interfaceModel = interfaceModel;
    }

    public RmiClient<T> setTimeoutConnecting(TimeDelta timeoutConnecting) {
        this.timeoutConnecting = timeoutConnecting;
        return this;
    }

    /**
     * Proxy for the service interface
     * @param urlRoot Like: "https://rmi.example:8080/pos/call"
     * @return Service interface implemented as a client
     */
    public T getProxy(String urlRoot) {
        HttpHost host = new HttpHost(context.getHttpRequestFactory(), urlRoot);
        host.setTimeoutConnecting(timeoutConnecting);
        RmiClientProxyHandler<T> handler = new RmiClientProxyHandler<T>(context, interfaceModel, host);
        return handler.getProxy();
    }

    /**
     * Proxy for the service interface whose methods only build the url of the call;
     * the proxy's toString returns the last built url.
     * @param urlRoot Like: "https://rmi.example:8080/pos/call"
     * @return Service interface implemented for building urls
     */
    public T getUrlBuilder(String urlRoot) {
        RmiUrlBuilderProxyHandler<T> handler = new RmiUrlBuilderProxyHandler<T>(interfaceModel, urlRoot);
        return handler.getProxy();
    }
}
