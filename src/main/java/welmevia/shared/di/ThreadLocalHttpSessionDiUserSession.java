/*
 * Scopes DI instances to the HTTP session bound to the current thread and releases them when the
 * servlet container destroys that session. Callers bind a session with set before get and clear
 * the binding with shutdown; with no session bound, each get builds a fresh instance that is not
 * stored anywhere.
 */
package welmevia.shared.di;

import welmevia.shared.util.StringUtil;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class ThreadLocalHttpSessionDiUserSession implements DiUserSession, HttpSessionListener {

  private static final Logger log = Logger.getLogger(ThreadLocalHttpSessionDiUserSession.class);

  private static final String POSTFIX = "@adaptor";

  private final ThreadLocal<HttpSession> httpSessionVar = new ThreadLocal<HttpSession>();

  public void set(HttpSession session) {
    httpSessionVar.set(session);
  }

  @Override
  public Object get(String key, DiSession diSession, DiAdaptor adaptor) throws DiTransientException {
    HttpSession httpSession = httpSessionVar.get();
    if (httpSession == null)
      return adaptor.newInstance(diSession);

    // Locking the session object makes check-then-create atomic across concurrent requests of one
    // session; the adaptor is stored under the key plus "@adaptor" so sessionDestroyed can find it
    // later.
    synchronized (httpSession) {
      Object instance = httpSession.getAttribute(key);
      if (instance == null) {
        String adaptorKey = key + POSTFIX;
        httpSession.setAttribute(adaptorKey, adaptor);
        instance = adaptor.newInstance(diSession);
        httpSession.setAttribute(key, instance);
      }
      return instance;
    }
  }

  public void sessionCreated(HttpSessionEvent httpSessionEvent) {
    //no-op
  }

  public void sessionDestroyed(HttpSessionEvent event) {
    HttpSession session = event.getSession();

    Enumeration it = session.getAttributeNames();
    while (it.hasMoreElements()) {
      String key = it.nextElement().toString();
      if (key.endsWith(POSTFIX)) {
        // The negative end drops the suffix to recover the instance's key, e.g. "cart@adaptor"
        // gives "cart"; attributes without the suffix are skipped.
        String valueKey = StringUtil.substring(key, 0, -POSTFIX.length());
        Object instance = session.getAttribute(valueKey);
        DiAdaptor adaptor = (DiAdaptor) session.getAttribute(key);
        try {
          if (adaptor != null)
            adaptor.release(instance);
        } catch (DiTransientException e) {
          log.warn("Error releasing in Session", e);
        }
      }
    }

  }

  public void shutdown() {
    httpSessionVar.remove();
  }
}
