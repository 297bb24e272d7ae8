/*
 * Routes REST requests to registered nodes by the resource name that RequestToken reads from each
 * request and startAfter, then writes the node's result or maps a thrown exception to an HTTP
 * response. Before dispatch, each RestListener may swap the request and response, and the sessions
 * they return are told of success or failure at the end. The node's result goes through every
 * RestNodeResponseListener. It is then either streamed as is or serialised with the serializer
 * picked from the rest.syntax parameter and the path extension. Exceptions go to the handler
 * registered for their class or nearest superclass, or else become a logged 500.
 */
package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.jetty.JettyHandler;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelStreamMessage;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeSource;
import welmevia.shared.node.SNodeSourceInputMessage;
import welmevia.shared.serialization.SObjectMap;
import welmevia.shared.serialization.SyntaxedSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class RestRouter implements JettyHandler {
    protected static final Logger log = Logger.getLogger(RestRouter.class);

    /**
     * Handles exceptions by generating a message
     *
     * @param <T>
     */
    public interface RestExceptionHandler<T extends Throwable> {
        /**
         * An implementation must write the whole response, status included; after it returns, the
         * router only notifies listener sessions.
         */
        void handle(RestRequest request, RestResponse response, T ex) throws IOException;
    }

    /**
     * Keyed by exact exception class, while handleRequest walks up the superclass chain when
     * looking up. Registering the same class again replaces its handler, so callers can override
     * the constructor defaults.
     */
    private final Map<Class, RestExceptionHandler> exceptionHandlers = new HashMap<>();

    public <T extends Throwable> RestRouter registerExceptionHandler(Class<T> exType, RestExceptionHandler<T> handler) {
        this.exceptionHandlers.put(exType, handler);
        return this;
    }

    public RestRouter registerExceptionToCode(final Class<? extends Throwable> exType, final int code) {
        // Sends the given status and a plain-text body of the exception's simple class name. ": "
        // and the message are added only when devMode is true at handling time and the message is
        // non-null, e.g. IllegalArgumentException("bad id") gives "IllegalArgumentException: bad
        // id" in dev mode and "IllegalArgumentException" otherwise.
        return registerExceptionHandler(exType, new RestExceptionHandler() {
            // These copies are used only by toString, to describe the handler.
            private final Class typeOfException = exType;
            private final int statusOnException = code;

            @Override
            public void handle(RestRequest request, RestResponse response, Throwable ex) throws IOException {
                response.setStatus(code);
                String message = "";
                if (devMode && ex.getMessage() != null) message = ": " + ex.getMessage();
                IoUtil.writeString(response, ex.getClass().getSimpleName() + message, MimeType.TEXT_PLAIN.toString());
            }

            @Override
            public String toString() {
                return String.format("(Catch:%s Send:%s)", typeOfException.getSimpleName(), statusOnException);
            }
        });
    }

    /**
     * Same response as registerExceptionToCode, and the exception is also logged at error level
     * with the request URL.
     */
    public RestRouter registerExceptionToCodeAndLogError(final Class<? extends Throwable> exType, final int code) {
        return registerExceptionHandler(exType, new RestExceptionHandler() {
            private final Class typeOfException = exType;
            private final int statusOnException = code;

            @Override
            public void handle(RestRequest request, RestResponse response, Throwable ex) throws IOException {
                response.setStatus(code);
                String message = "";
                if (devMode && ex.getMessage() != null) message = ": " + ex.getMessage();
                IoUtil.writeString(response, ex.getClass().getSimpleName() + message, MimeType.TEXT_PLAIN.toString());
                log.error("REST:" + request.getUrl() + "; " + ex.getMessage(), ex);
            }

            @Override
            public String toString() {
                return String.format("(Catch:%s Send:%s LogError)", typeOfException.getSimpleName(), statusOnException);
            }
        });
    }

    /**
     * Same response as registerExceptionToCode, and the exception is also logged at warn level
     * with the request URL.
     */
    public RestRouter registerExceptionToCodeAndLogWarn(final Class<? extends Throwable> exType, final int code) {
        return registerExceptionHandler(exType, new RestExceptionHandler() {
            private final Class typeOfException = exType;
            private final int statusOnException = code;

            @Override
            public void handle(RestRequest request, RestResponse response, Throwable ex) throws IOException {
                response.setStatus(code);
                String message = "";
                if (devMode && ex.getMessage() != null) message = ": " + ex.getMessage();
                IoUtil.writeString(response, ex.getClass().getSimpleName() + message, MimeType.TEXT_PLAIN.toString());
                log.warn("REST:" + request.getUrl() + "; " + ex.getMessage(), ex);
            }

            @Override
            public String toString() {
                return String.format("(Catch:%s Send:%s LogError)", typeOfException.getSimpleName(), statusOnException);
            }
        });
    }


    public interface RestListenerSession {
        /**
         * Gets the request, or adaptor for the request of the caller
         * may be a proxy or a different implementation.
         *
         * @return rest request
         */
        RestRequest getRestRequest();

        /**
         * Gets the response, or adaptor for the response of the caller
         * may be a proxy or a different implementation.
         *
         * @return rest response
         */
        RestResponse getRestResponse();

        /**
         * Called after the response model has been written to the response.
         *
         * @param result
         * @param status
         */
        void onSuccess(SModel result, int status);

        /**
         * Called after an exception during processing has been handled
         *
         * @param ex
         * @param status
         */
        void onException(@NotNull Exception ex, int status);
    }

    /**
     * Listen for REST events.
     */
    public interface RestListener {
        /**
         * As soon as the request has been parsed, this is called.
         * Each listener can replace the request and response used downstream.
         *
         * @param request
         * @param response
         * @param token
         * @return a session supplying the request and response for downstream operation, or null to not take part
         */
        RestListenerSession onRestEventStart(@NotNull RestRequest request, @NotNull RestResponse response, @NotNull RequestToken token);
    }

    /**
     * Used as quick drop in for {@link RestListener}
     */
    public static class NoopRestListenerSession implements RestListenerSession {

        private final RestRequest request;
        private final RestResponse response;

        /**
         * A listener can return this to take part without replacing the request or response; both
         * callbacks do nothing.
         */
        public NoopRestListenerSession(RestRequest request, RestResponse response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public RestRequest getRestRequest() {
            return request;
        }

        @Override
        public RestResponse getRestResponse() {
            return response;
        }

        @Override
        public void onSuccess(SModel result, int status) {

        }

        @Override
        public void onException(Exception ex, int status) {

        }
    }

    /**
     * Both lists keep registration order, which is the order of notification, and accept the same
     * listener more than once.
     */
    private final List<RestListener> listeners = new LinkedList<RestListener>();
    private final List<RestNodeResponseListener> responseListeners= new LinkedList<RestNodeResponseListener>();

    private final RestContext restContext; // Holds details on how to parse and serialise

    /**
     * Sorted map from a lower-cased single or plural name to its node; a later node with the same
     * name replaces the earlier one.
     */
    private final Map<String, RestNode> nodes = new TreeMap<String, RestNode>();

    /**
     * Given to RequestToken for every request when reading the resource name; null unless
     * setStartAfter is called.
     */
    private String startAfter = null;

    /**
     * Read at handling time by every error response built in this class; when true, the exception
     * message is added to the body.
     */
    public boolean devMode = false;

    /**
     * Constructs a router
     *
     * @param restContext
     */
    public RestRouter(RestContext restContext) {
        this.restContext = restContext;

        // Exception handlers, catch and generate response
        registerExceptionToCodeAndLogError(ClassCastException.class, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // Lookup climbs superclasses, so unregistered subclasses such as NumberFormatException
        // also get 400 here.
        registerExceptionToCode(IllegalArgumentException.class, HttpServletResponse.SC_BAD_REQUEST);
        registerExceptionToCode(IllegalAccessException.class, HttpServletResponse.SC_FORBIDDEN);
        registerExceptionToCode(SecurityException.class, HttpServletResponse.SC_FORBIDDEN);
        registerExceptionToCode(IllegalStateException.class, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        registerExceptionToCode(RestErrorException.class, HttpServletResponse.SC_BAD_REQUEST);
        registerExceptionToCode(RestServiceUnavailableException.class, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }


    public RestRouter addRestListener(RestListener listener) {
        listeners.add(listener);
        return this;
    }

    public RestRouter addListener(RestNodeResponseListener listener) {
        responseListeners.add(listener);
        return this;
    }

    /**
     * Registers the node under its single name and, for resources, its plural name
     *
     * @param node
     * @return
     */
    public RestRouter addNode(RestNode node) {
        // The key is lower-cased, and requests look up the lower-cased resource name.
        nodes.put(node.getSingleName().toLowerCase(), node);

        // A node that listens to responses is added to responseListeners, and so is each listening
        // child of a resource, so adding the same node twice makes it listen twice.
        if (node instanceof RestNodeResponseListener) {
            addListener((RestNodeResponseListener) node);
        }

        if (node instanceof RestResource) {
            RestResource resource = (RestResource) node;
            // A resource also answers under its plural name, mapped to the same node object.
            nodes.put(resource.getPluralName().toLowerCase(), node);

            for (RestNode child : resource.getAllNodes()) {
                if (child instanceof RestNodeResponseListener) {
                    addListener((RestNodeResponseListener) child);
                }
            }
        }
        return this;
    }

    /**
     * Affects only requests handled after the call, since both handleJettyRequest and
     * handleRequest read the field per request.
     */
    public RestRouter setStartAfter(String startAfter) {
        this.startAfter = startAfter;
        return this;
    }

    @Override
    public void handleJettyRequest(@NotNull String target, @NotNull final Request request, @NotNull final Response response) throws Exception {

        // Only paths whose resource name (as handleRequest reads it) is a registered key are
        // handled. Others are left unhandled for other Jetty handlers.
        if (nodes.get(RequestToken.fromRequest(request, startAfter).getResourceName().toLowerCase()) != null) {
            // handleRequest catches Exception itself, so this runs unless writing the error
            // response throws IOException.
            handleRequest(request, response);
            request.setHandled(true);
        }
    }

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Wraps the servlet objects so the rest of the routing works on the RestRequest and
        // RestResponse interfaces only.
        RestRequest restRequest = new ServletRestRequest(request);
        RestResponse restResponse = new ServletRestResponse(response);

        handleRequest(restRequest, restResponse);
    }

    public void handleRequest(RestRequest request, RestResponse response) throws IOException {
        // Walk path elements and find the node to process
        final RequestToken token = RequestToken.fromRestRequest(request, this.startAfter);

        // Notify listeners
        List<RestListenerSession> listenerSessions = new ArrayList<RestListenerSession>(this.listeners.size());

        // Each listener sees the request and response as replaced by earlier listeners, so the
        // order of addRestListener calls matters. A listener that returns null or throws is
        // skipped, and later ones still run.
        for (RestListener listener : this.listeners) {
            try {
                RestListenerSession session = listener.onRestEventStart(request, response, token);

                if (session != null) {
                    request = session.getRestRequest();
                    response = session.getRestResponse();
                    listenerSessions.add(session);
                }
            } catch (Exception ex) {
                // Todo - log?
            }
        }

        try {
            RestNode root = this.nodes.get(token.getResourceName().toLowerCase());

            if (root == null) {
                // None of the constructor's default handlers matches
                // UnsupportedOperationException, so unless a caller registers one this ends as a
                // logged 500. It can only happen through a direct handleRequest call, since
                // handleJettyRequest checks the name first.
                throw new UnsupportedOperationException();
            }

            // Parse body content
            SyntaxedSerializer serializer = this.restContext.getSerializerForArgs(request.getParameter("rest.syntax"), token.getExtension());
            SNodeBuilder builder = this.restContext.getSNodeBuilder();

            // Request parameters are put into a map built on the chosen serializer;
            // ServletRestRequest throws here for a parameter with several values.
            SMap requestMap = new SObjectMap(serializer);
            request.writeParameters(requestMap);

            SNodeSource inputSource = new SNodeSourceInputMessage(serializer, request);

            // A new context for each request, shared by the node and every response listener.
            RestRequestContext requestContext = new RestRequestContext();

            // Response listeners may replace the node returned by the handler
            SNode responseNode;

            try {
                responseNode = root.handle(builder, requestContext, token, requestMap, inputSource);

                // Each listener gets the node produced so far, and its return value replaces it
                // for the next listener and for the response.
                for(RestNodeResponseListener listener : responseListeners) {
                    responseNode = listener.onResponse(responseNode, null, builder, requestContext, token, requestMap, inputSource);
                }
            }
            catch(Exception ex) {
                // On failure, listeners get a null node and the exception; their return values are
                // ignored, and the original exception is rethrown to the outer catch.
                for(RestNodeResponseListener listener : responseListeners) {
                    listener.onResponse(null, ex, builder, requestContext, token, requestMap, inputSource);
                }

                throw ex;
            }

            // The status is set before the body is copied and is not changed afterwards on
            // success.
            response.setStatus(HttpServletResponse.SC_OK);

            SModel responseModel = responseNode.getModel();

            // Stream models are copied to the response as they are, skipping the serializer; all
            // other models are serialised to a string and sent with the serializer's content type.
            if (responseModel instanceof SModelStreamMessage) {
                SModelStreamMessage messageModel = (SModelStreamMessage) responseModel;

                IoUtil.copy(messageModel.getValue(), response);
            } else {
                String body = serializer.serialize(responseModel);

                InputStreamMessage message = InputStreamMessages.fromString(body, serializer.getContentType());
                IoUtil.copy(message, response);
            }

            // Sessions are told only after the body has been fully written.
            for (RestListenerSession session : listenerSessions) {
                session.onSuccess(responseModel, response.getStatus());
            }

        } catch (Exception ex) {
            String message = String.format("%s(%s%s)", token.getResourceName(), request.getUrl(), this.startAfter == null ? "" : " - " + this.startAfter);

            // Find the handler for the exception type or its nearest superclass
            Class exType = ex.getClass();

            RestExceptionHandler handler = null;

            // Walks from the exception's class up to Object and stops once getSuperclass returns
            // null; e.g. NumberFormatException has no entry, so IllegalArgumentException's 400
            // handler is used.
            while (handler == null && exType != null) {
                handler = this.exceptionHandlers.get(exType);
                exType = exType.getSuperclass();
            }

            if (handler != null) {
                // Handlers receive the request and response as listeners may have replaced them.
                handler.handle(request, response, ex);
            } else {
                log.error(message, ex);

                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

                String errorMessage = "";
                if (devMode && ex.getMessage() != null) errorMessage = ": " + ex.getMessage();
                IoUtil.writeString(response, ex.getClass().getSimpleName() + errorMessage, MimeType.TEXT_PLAIN.toString());
            }

            // Notify listeners
            for (RestListenerSession session : listenerSessions) {
                // Each session gets the status that the handler or the default branch set.
                session.onException(ex, response.getStatus());
            }
        }
    }
}
