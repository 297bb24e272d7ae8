/*
 * Turns calls on a dynamic proxy of a remote interface into HTTP requests and turns the replies
 * back into return values. The constructor builds the proxy once and routes every call to invoke.
 * invoke looks up the method model, converts the arguments into a parameter map, adds the "_ua"
 * hash for secure methods, prepares the request from the method's template and lets the parameters
 * augment it. It then runs the call through a Retryer and hands the response to the first
 * applicable response handler or to the context's exception handler. HTTP and transform failures
 * are rewrapped as Rmi exceptions, and the request is closed however the call ends.
 */
package welmevia.shared.rmi.client;

import welmevia.shared.http.HttpHost;
import welmevia.shared.http.HttpHostUnknownException;
import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.http.HttpProtocolException;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.http.HttpTimeoutException;
import welmevia.shared.reflect.ProxyBuilder;
import welmevia.shared.reflect.ProxyHandler;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.RmiHostUnknownException;
import welmevia.shared.rmi.RmiIOException;
import welmevia.shared.rmi.RmiProtocolException;
import welmevia.shared.rmi.RmiSecureToken;
import welmevia.shared.rmi.RmiTimeoutException;
import welmevia.shared.rmi.internal.RmiClientResponseHandler;
import welmevia.shared.rmi.internal.RmiInterfaceModel;
import welmevia.shared.rmi.internal.RmiMethodModel;
import welmevia.shared.rmi.internal.RmiParameterModel;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.Retryer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class RmiClientProxyHandler<T> implements Serializable {
    protected static final Logger log = Logger.getLogger(RmiClientProxyHandler.class);

    private final RmiContext context;
    private final RmiInterfaceModel<T> interfaceModel;
    private final HttpHost host;
    private final T proxy;

    /**
     * Create proxy handler for client
     *
     * @param context
     * @param interfaceModel
     * @param host
     */
    public RmiClientProxyHandler(final RmiContext context, final RmiInterfaceModel<T> interfaceModel, final HttpHost host) {
        this.context = context;
        this.interfaceModel = interfaceModel;
        this.host = host;

        // The anonymous handler keeps this instance to reach the private invoke and the fields set
        // above.
        final RmiClientProxyHandler<T> self = this;
        ProxyHandler handler = new ProxyHandler() {
            @Override
            public String toString() {
                return String.format("Proxy(%s->%s)",interfaceModel.getInterfaceType().getSimpleName(), host.getUrl());
            }
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                return self.invoke(method, args);
            }
        };
        // Built last, after the fields are assigned, because calls through the proxy read them.
        proxy = ProxyBuilder.newProxy(this.interfaceModel.getInterfaceType(), handler);
    }

    public T getProxy() {
        return proxy;
    }

    private Object invoke(Method method, Object[] args) throws Throwable {
        // A method with no model, for example one not described by the interface model, ends in a
        // FatalException rather than a network call.
        RmiMethodModel methodModel = interfaceModel.getMethod(method);
        if (methodModel == null)
            throw new FatalException("RmiMethod not found for " + ReflectUtil.toString(method));
        log.debug("invoking " + methodModel);

        // TRANSFORM
        Map<String, String> parameterMap = new HashMap<String, String>();
        // Each parameter model writes its own entries into the shared map from the full argument
        // array.
        for(RmiParameterModel paramModel: methodModel.getParameters())
            paramModel.clientToRequestParameter(args, parameterMap);
        // The hash must come after all parameters are in the map, since it covers them, and before
        // the template so "_ua" is sent with the request.
        if (methodModel.isSecure())
            RmiSecureToken.addHash(parameterMap);
        final HttpMethodRequest request = methodModel.getTemplate().prepareRequestMethod(parameterMap, host);
        // The context's timeout applies only when the client set none on its host.
        if (host.getTimeoutConnecting() == null)
            request.setTimeoutConnecting(context.getTimeout(method, 1000L));
        // A second pass runs after the request exists, so parameters can change the request itself
        // and not only the map.
        for(RmiParameterModel paramModel: methodModel.getParameters())
            paramModel.clientAugmentRequest(args, request);

        try {
            // CALL
            Retryer retryer = new Retryer("RmiCall(" + methodModel + ")", HttpTimeoutException.class, new Callable<HttpResponse>() {
                @Override
                public HttpResponse call() throws Exception {
                    return request.call();
                }
            });
            if (retryer.hasException())
                throw retryer.rethrow(HttpTimeoutException.class);
            HttpResponse response = retryer.getResult(HttpResponse.class);
            log.debug(methodModel + " HttpReponse.statusCode:" + response.getResponseCode());

            // TRANSLATE RETURN
            for(RmiClientResponseHandler handler: methodModel.getClientResponseHandlers())
                if (handler.isApplicable(response))
                    return handler.clientHandleResponse(args, response);
            // Method handlers are tried in order and the first applicable one wins; only when none
            // applies is the context's handler used, and a null from it leads to an
            // RmiProtocolException naming the status code.
            RmiClientResponseHandler exceptionHandler = context.getExceptionHandler(response);
            if (exceptionHandler != null)
                return exceptionHandler.clientHandleResponse(args, response);
            throw new RmiProtocolException("Unknown Status Code:" + response.getResponseCode());
        } catch (UndeclaredThrowableException ex) {
            // An undeclared checked exception from a proxied call is unwrapped, and only its cause
            // is kept.
            throw new RmiProtocolException(ex.getCause());
        } catch (HttpHostUnknownException ex) {
            throw new RmiHostUnknownException(ex);
        } catch (HttpTimeoutException ex) {
            throw new RmiTimeoutException(ex);
        } catch (HttpProtocolException ex) {
            throw new RmiProtocolException(ex);
        } catch (IOException ex) {
            throw new RmiIOException(ex);
        } catch (TransformException ex) {
            throw new RmiProtocolException(ex);
        } catch (Exception ex) {
            // Anything not matched above is rethrown unchanged.
            throw ex;
        } finally {
            // Runs after the handler has built the return value, so handlers must finish reading
            // the response before they return.
            request.close();
        }
    }

    @Override
    public String toString() {
        // Same description as the proxy's handler, but prefixed ProxyHandler.
        return String.format("ProxyHandler(%s->%s)",interfaceModel.getInterfaceType().getSimpleName(), host.getUrl());
    }
}
