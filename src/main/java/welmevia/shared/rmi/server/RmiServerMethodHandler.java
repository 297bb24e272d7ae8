/*
 * Serves one remote method over HTTP. A request is matched against the method's template, and the
 * parameters the template extracts become call arguments. The target object comes from a factory
 * and is invoked by reflection, and the result or exception is written through a response handler.
 * Both entry points wrap a servlet or Jetty request, delegate to handleRequest, and record a
 * per-client history only when the template matched. That history map is shared by concurrent
 * requests, which is why it is a concurrent map and why RequestHistory updates are synchronized.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.http.HttpUtil;
import welmevia.shared.http.template.HttpRequestTemplate;
import welmevia.shared.jetty.JettyHandler;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.RmiProtocolException;
import welmevia.shared.rmi.RmiSecureToken;
import welmevia.shared.rmi.internal.RmiMethodModel;
import welmevia.shared.rmi.internal.RmiParameterModel;
import welmevia.shared.rmi.internal.RmiServerResponseHandler;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

@SuppressWarnings({"unchecked", "ThrowablePrintedToSystemOut"})
public class RmiServerMethodHandler implements JettyHandler {
    protected static final Logger log = Logger.getLogger(RmiServerMethodHandler.class);
    // Keyed by client address, with one entry per address that has had at least one matched
    // request; this class never removes entries.
    private final Map<String, RequestHistory> ipToRequestHistory = new ConcurrentHashMap<String, RequestHistory>();
    private final RmiContext context;
    private final RmiMethodModel methodModel;
    private final FactorySource instanceSource;

    public RmiServerMethodHandler(RmiContext context, RmiMethodModel methodModel, FactorySource instanceSource) {
        this.context = context;
        this.methodModel = methodModel;
        this.instanceSource = instanceSource;
    }

    public HttpRequestTemplate getTemplate() {
        return methodModel.getTemplate();
    }

    // Read-only view over the live map, so callers see entries added later but cannot change them.
    public Map<String, RequestHistory> getRequestHistoryMap() {
        return Collections.unmodifiableMap(ipToRequestHistory);
    }

    public boolean handleHttpRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
        RmiRequest rmiRequest = new HttpServletRmiRequest(httpRequest);
        RmiResponse rmiResponse = new HttpServletRmiResponse(httpResponse);
        // False means the template did not match, so the caller can try the next handler and
        // nothing is recorded.
        if (handleRequest(rmiRequest, rmiResponse)) {
            // Client address as computed by HttpUtil, whereas the Jetty path below keys by the raw
            // remote address.
            String key = HttpUtil.INSTANCE.getClientAddress(httpRequest);
            RequestHistory rh = CollectionUtil.putIfAbsent(ipToRequestHistory, key, new RequestHistory(key));
            rh.logRequest();
            return true;
        }
        return false;
    }
    
    

    @Override
    public void handleJettyRequest(String target, Request jettyRequest, Response jettyResponse) throws Exception {
        RmiResponse rmiResponse = new HttpServletRmiResponse(jettyResponse);
        RmiRequest rmiRequest = new HttpServletRmiRequest(jettyRequest);
        if (handleRequest(rmiRequest, rmiResponse)) {
            String key = jettyRequest.getRemoteAddr();
            RequestHistory rh = CollectionUtil.putIfAbsent(ipToRequestHistory, key, new RequestHistory(key));
            rh.logRequest();
            // Marked handled only on a match, so otherwise Jetty keeps looking for another
            // handler.
            jettyRequest.setHandled(true);
        }
    }


    public boolean handleRequest(RmiRequest baseRequest, RmiResponse response) throws Exception {
        Method method = methodModel.getMethod();
        HttpRequestTemplate template = methodModel.getTemplate();
        // A null result is the template's signal that this request is not for this method.
        RmiRequest request = TemplatedRmiRequest.from(baseRequest, template);
        if (request == null) {
            log.debug(String.format("not mapping %s -> %s", baseRequest, ReflectUtil.toString(method)));
            return false;
        }
        log.debug(String.format("mapping %s -> %s", baseRequest, ReflectUtil.toString(method)));

        if (methodModel.isSecure()) {
            // Runs before any parameter is read, so argument extraction only starts once
            // authentication has returned.
            RmiSecureToken.authenticate(request);
        }

        // Each parameter model stores its value at its own declared position, so the array follows
        // the method signature rather than the iteration order.
        Object[] methodParams = new Object[methodModel.getParameters().size()];
        try {
        // A failure while extracting parameters sits outside the inner try: it is not passed to
        // handleException, no factory is opened, and it propagates to the caller after the cleanup
        // below.
        for (RmiParameterModel parameterModel : methodModel.getParameters()) {
            Object value =  parameterModel.serverGetMethodParameterValue(request, response);
            methodParams[parameterModel.getPosition()] = value;
        }
        Factory factory = instanceSource.open(getClass().getSimpleName()+".handleRequest");
        try {
            Object instance = factory.getInstance();
            Object result = method.invoke(instance, methodParams);
            Class resultType = method.getReturnType();
            RmiServerResponseHandler handler = methodModel.getResult();
            if (handler != null) {
                log.debug(String.format("%s -> %s", ReflectUtil.toString(method), result));
                handler.serverHandleResponse(result, response);
            }
            else {
                String message = String.format("%s: No Handler for ReturnType \"%s\" found", ReflectUtil.toString(method), resultType.getSimpleName());
                log.error(message);
                // Wrapping sends the missing-handler case through the catch below, which unwraps
                // it so an RmiProtocolException reaches the normal exception handlers.
                throw new InvocationTargetException(new RmiProtocolException(message));
            }
        }
        catch (InvocationTargetException invokeEx) {
            // Unwrapping yields what the invoked method itself threw, so the handler is chosen by
            // that type rather than by the reflection wrapper.
            Throwable ex = invokeEx.getTargetException();
            log.error(String.format("Error Invoking: %s", ReflectUtil.toString(method)), ex);
            handleException(method, template, response, ex);
        }
        catch (Exception ex) {
            // Covers reflection failures and anything thrown by the result handler while writing
            // the response.
            log.error(String.format("Error Handling: %s", ReflectUtil.toString(method)), ex);
            handleException(method, template, response, ex);
        }
        finally {
            // Closed whether invocation succeeded, failed, or its exception was turned into a
            // response.
            factory.close();
        }
        }
        finally {
            // Cleanup runs for every parameter even after a failure; positions not yet filled are
            // still null and are passed on as null.
            for (RmiParameterModel parameterModel : methodModel.getParameters()) {
                Object value = methodParams[parameterModel.getPosition()];
                parameterModel.cleanupServerParameterValue(value);
            }
        }
        // True even when an exception response was written, since the request was matched and
        // answered.
        return true;
    }

    // Looks for a handler registered on the method first, then falls back to the context-wide one,
    // both looked up by the exception's runtime class. With neither, the reply is a 501 whose body
    // holds the template, an error message and the serialized exception, each followed by "<br>".
    private void handleException(Method method, HttpRequestTemplate template, RmiResponse response, Throwable ex) throws IOException {
        log.debug(String.format("%s threw %s", ReflectUtil.toString(method), ex.getClass().getSimpleName()));
        RmiServerResponseHandler handler = methodModel.getServerExceptionHandler(ex.getClass());
        if (handler == null) {
            handler = context.getExceptionHandler(ex.getClass());
        }
        if (handler != null) {
            handler.serverHandleResponse(ex, response);
        }
        else {
            String message = String.format("%s: No Handler for Exception \"%s\" found: \"%s\"", ReflectUtil.toString(method), ex.getClass().getSimpleName(), ex.getMessage());
            log.error(message);
            PrintWriter writer = new PrintWriter(response.openOutputStream());
            response.setStatusCode(HttpServletResponse.SC_NOT_IMPLEMENTED);
            SerializedString errorStr = context.getSerializationManager().serialize(ex);
            // The content type comes from the serialized exception, though the body also carries
            // the template and message lines.
            response.setContentType(errorStr.getContentType());
            writer.printf("%s  <br>%n", template);
            writer.printf("%s  <br>%n", message);
            writer.printf("%s  <br>%n", errorStr);
            writer.flush();
        }
    }

    // One line with the method model, then one indented line per client address.
    public String printUsage() {
        StringBuilder builder = new StringBuilder();
        builder.append(methodModel).append("\n");
        for (RequestHistory history : ipToRequestHistory.values()) {
            builder.append("  ").append(history).append("\n");
        }
        return builder.toString();
    }

    // Per-address usage: the times of the first and latest matched requests and how many there
    // were.
    public static class RequestHistory {
        private final String key;
        private final Date first;
        private Date last;
        private int count;

        public RequestHistory(String key) {
            this.key = key;
            this.first = new Date();
            this.last = new Date();
            // Starts at zero because the caller logs the first request right after creating the
            // entry; an address seen twice therefore shows count 2.
            this.count = 0;
        }

        /**
         * Synchronized so concurrent requests from the same address neither lose an increment nor
         * interleave the two updates.
         */
        synchronized void logRequest() {
            last = new Date();
            count += 1;
        }

        @Override
        public String toString() {
            // The count uses grouping separators, so 1234 prints as "1,234" in an English locale;
            // both times are rendered in GMT by DateUtil.
            return String.format("%s (count:%,d, between:%s - %s)", key, count, DateUtil.toStringGMT(first), DateUtil.toStringGMT(last));
        }
    }
}
