/*
 * Publishes annotated remote interfaces by splitting each interface model into one
 * RmiServerMethodHandler per method. Requests are offered to those handlers in the order they were
 * added until one accepts. When none accepts, the reply is a 400, either thrown as an
 * HttpCodeException or, after printHelp, written as an HTML page listing the published
 * definitions. An optional debug interface exposes the same lists over GET, and subclasses see
 * every handler through registerHandler.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.http.HttpCodeException;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.RmiInterface;
import welmevia.shared.rmi.RmiMessage;
import welmevia.shared.rmi.RmiMethod;
import welmevia.shared.rmi.internal.RmiAnnotatedBuilder;
import welmevia.shared.rmi.internal.RmiInterfaceModel;
import welmevia.shared.rmi.internal.RmiMethodModel;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.InstanceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RmiServletRouter {
    /**
     * Kept alongside the handlers so the debug pages can print interface definitions.
     */
    private final List<RmiInterfaceModel> publishedModels = new LinkedList<RmiInterfaceModel>();
    private final List<RmiServerMethodHandler> publishedHandlers = new LinkedList<RmiServerMethodHandler>();
    private final RmiDebugger debugger = new RmiDebugger();
    private final RmiContext context;
    /**
     * Volatile so that printHelp called on one thread is seen by request threads.
     */
    private volatile boolean printHelp = false;


    public RmiServletRouter(RmiContext context) {
        this.context = context;
    }

    /**
     * The copy holds the same handler and model objects as the source router, not new ones.
     */
    public RmiServletRouter(RmiServletRouter router) {
        this(router.context);
        addHandlers(router);
    }

    public void addHandlers(RmiServletRouter router) {
        publishedModels.addAll(router.publishedModels);
        publishedHandlers.addAll(router.publishedHandlers);
        // The hook runs over the whole list after the append, so handlers already in this router
        // are passed to registerHandler again.
        for (RmiServerMethodHandler handler : publishedHandlers) {
            registerHandler(handler);
        }
    }

    public RmiContext getContext() {
        return context;
    }

    //from instances
    public <T> void addInterface(T instance) {
        // The instance's runtime class is used as the interface type, so the model is built from
        // that class.
        addInterface((Class<T>) instance.getClass(), instance);
    }
    public <T> void addInterface(Class<T> rmiInterface, T instance) {
        addInterface(rmiInterface, InstanceFactory.newInstance(instance));
    }

    public <T> void addInterface(Class<T> rmiInterface, FactorySource<T> instanceSource) {
        RmiAnnotatedBuilder builder = new RmiAnnotatedBuilder(context);
        RmiInterfaceModel<T> interfaceModel = builder.build(rmiInterface);
        addInterface(interfaceModel, instanceSource);
    }

    //from instances
    public <T> void addInterface(RmiInterfaceModel<T> interfaceModel, T instance) {
        addInterface(interfaceModel, InstanceFactory.newInstance(instance));
    }

    public <T> void addInterface(RmiInterfaceModel<T> interfaceModel, FactorySource<T> instanceSource) {
        publishedModels.add(interfaceModel);
        // Handlers share the interface's instance source; their position in the list decides which
        // wins when two templates match the same request.
        for (RmiMethodModel methodModel : interfaceModel.getMethods()) {
            RmiServerMethodHandler handler = new RmiServerMethodHandler(context, methodModel, instanceSource);
            publishedHandlers.add(handler);
            registerHandler(handler);
        }
    }

    // hook for subclasses, called for every published handler
    protected void registerHandler(RmiServerMethodHandler handler) {
    }

    public void addDebuggingInterface() {
        // Published like any other interface, so its handlers are tried after those added earlier
        // and before those added later.
        addInterface(RmiDebugRemote.class, debugger);
    }

    @RmiInterface
    public static interface RmiDebugRemote {
        @RmiMethod("GET:/.debug/interface")
        void printDefinitions(@RmiMessage OutputStreamMessage message) throws IOException;

        @RmiMethod("GET:/.debug/usage")
        void printUsage(@RmiMessage OutputStreamMessage message) throws IOException;
    }

    /**
     * Reads the router's lists at call time, so the pages include interfaces published after the
     * debug interface was added.
     */
    private class RmiDebugger implements RmiDebugRemote
    {
        @Override
        public void printDefinitions(OutputStreamMessage message) throws IOException {
            message.setContentType("text/html");
            PrintWriter output = new PrintWriter(message.openOutputStream());
            if (publishedModels.isEmpty()) {
                output.println("No RMI methods!</br>");
            }
            else {
                output.println("<pre>");
                for (RmiInterfaceModel model : publishedModels) {
                    // Leaves the debug interface out of its own listing.
                    if (model.getInterfaceType().equals(RmiDebugRemote.class)) {
                        //ignore these
                        continue;
                    }
                    String summary = model.printDefinition();
                    output.println(summary);
                }
                output.println("</pre>");
            }
            output.flush();
        }

        @Override
        public void printUsage(OutputStreamMessage message) throws IOException {
            message.setContentType("text/html");
            PrintWriter output = new PrintWriter(message.openOutputStream());
            output.println("<pre>");
            // Usage is printed per handler, so each method lists its own client histories.
            for (RmiServerMethodHandler handler : publishedHandlers) {
                output.println(handler.printUsage());
            }
            output.println("</pre>");
            output.flush();
        }
    }

    public void printHelp() {
        // Once set, it stays set; the router offers no way to clear it.
        this.printHelp = true;
    }

    
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        for (RmiServerMethodHandler handler : publishedHandlers) {
            // The first handler whose template matches answers, and later handlers are not
            // consulted.
            if (handler.handleHttpRequest(request, response)) {
                return;
            }
        }

        if (printHelp) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            IoUtil.appendString(response.getOutputStream(),
                          "<h2>No Handler for Request: "+ escapeHtml(request.getPathInfo())+"</h2>\n");
            // Reuses the debug listing, written into the same response through a servlet response
            // adapter.
            debugger.printDefinitions(new HttpServletRmiResponse(response));
            IoUtil.close(response.getOutputStream());
        }
        else {
            // RmiServlet turns this into a plain-text 400 carrying this message.
            throw new HttpCodeException(HttpServletResponse.SC_BAD_REQUEST, "No handler for request: "+ request.getPathInfo());
        }
    }

    /**
     * Null stays null, which the concatenation above prints as "null". Example: "a<b" becomes
     * "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}
