/*
 * Owns one Jetty Server bound to a port. Startup happens once, guarded by a synchronized started
 * flag. startupFindUnusedPort rebuilds the server on the next port after each bind failure and
 * carries its handler over. join starts the server if needed and then blocks. shutdown stops the
 * server and only logs errors, and finalize stops and destroys it.
 */
package welmevia.shared.jetty;

import welmevia.shared.util.FatalException;

import java.net.BindException;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;

public class JettyServerDirect {
  private static final Logger log = Logger.getLogger(JettyServerDirect.class);

  private int port;
  private Server server;
  /**
   * It is volatile so that join and shutdown, which read it without the lock, see the value set
   * during startup.
   */
  private volatile boolean started = false;

  public JettyServerDirect(int port) {
    this.port = port;
    this.server = new Server(port);
  }

  public void addHandler(Handler handler) {
    this.server.addHandler(handler);
  }

  public void addHandler(JettyHandler handler) {
    this.addHandler(new JettyHandlerAdaptor(handler));
  }

  public int getPort() {
    return this.port;
  }

  public void startup() {
    try {
      startupWithExceptions();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * started is set only after server.start() returns, so a failed start leaves it false and a
   * later call can retry.
   */
  public void startupWithExceptions() throws Exception {
    synchronized (this) {
      if (started) {
        log.info("Starting Jetty Server (port:" + port + ")... already running");
      }
      else {
        log.info("Starting Jetty Server (port:" + port + ")");
        server.start();
        started = true;
      }
    }
  }

  /**
   * Each BindException moves to the next port: if 8080 is busy, 8081 is tried next with the same
   * handler. Any other exception becomes a FatalException.
   */
  public int startupFindUnusedPort() {
    try {
      while (true) {
        try {
          startupWithExceptions();
          return port;
        }
        catch (final BindException ex) {
          // Port is in use.  Lets find one. The new Server takes over the handler.
          Handler handler = server.getHandler();
          server.stop();
          server.destroy();
          port++;
          server = new Server(port);
          server.setHandler(handler);
        }
      }
    }
    catch (Exception ex) {
      throw new FatalException(ex);
    }
  }

  public void join() {
    if (!started) {
      startup();
    }
    try {
      server.join();
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A stop is attempted even if the server never started; a failure is logged, not thrown.
   */
  public void shutdown() {
    if (!started) {
      log.warn("Jetty Server Never Started (port:" + port + ")");
    }
    try {
      log.info("Shutdown Jetty Server (port:" + port + ")");
      server.stop();
    }
    catch (Exception e) {
      log.warn("Error shutdown Jetty", e);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    server.stop();
    server.destroy();
  }
}
