/*
 * Hosts RMI handlers on an embedded Jetty server bound to a given port. Handlers reach Jetty
 * through the registerHandler hook, which registers each one under its template's request head and
 * its full template string. Port lookup, startup, join and shutdown are passed straight to the
 * JettyServer.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.jetty.JettyServer;
import welmevia.shared.rmi.RmiContext;

/**
 * RMI Server listens for REST calls and handles them.
 * The HTTP interface is implemented using Jetty.
 */
public class RmiServer extends RmiServletRouter {
    private JettyServer jettyServer;

    /**
     * Built from a context, the server adds the debugging interface. Built from another router, it
     * takes that router's handlers through addHandlers instead. In both constructors jettyServer
     * is assigned before any handler is added, because registerHandler uses it.
     */
    public RmiServer(RmiContext context, int port) {
        super(context);
        jettyServer = new JettyServer(port);
        addDebuggingInterface();
    }

    public RmiServer(RmiServletRouter router, int port) {
        super(router.getContext());
        jettyServer = new JettyServer(port);
        addHandlers(router);
    }

    @Override
    protected void registerHandler(RmiServerMethodHandler handler) {
        String urlBase = handler.getTemplate().getRequestHead();
        String templateStr = handler.getTemplate().toString();
        jettyServer.addHandler(urlBase, templateStr, handler);
    }

    public int getPort() {
        return jettyServer.getPort();
    }

    public JettyServer getJettyServer() {
        return jettyServer;
    }

    public void startup() {
        jettyServer.startup();
    }

    public int startupFindUnusedPort() {
        return jettyServer.startupFindUnusedPort();
    }

    public void join() {
        jettyServer.join();
    }

    public void shutdown() {
        jettyServer.shutdown();
    }
}
