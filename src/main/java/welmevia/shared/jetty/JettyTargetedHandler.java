/*
 * JettyHandler that supplies its own registration target to JettyServer.
 */
package welmevia.shared.jetty;

public interface JettyTargetedHandler extends JettyHandler {

  String getTarget();
}
