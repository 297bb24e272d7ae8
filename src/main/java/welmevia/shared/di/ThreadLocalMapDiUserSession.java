/*
 * Keeps per-thread instances: each thread lazily gets its own map from key to a holder that
 * creates its instance through an adaptor on first use. Every map is also recorded in a shared
 * list so instances from all threads can be released together.
 */
package welmevia.shared.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ThreadLocalMapDiUserSession implements DiUserSession {

  private static final Logger log = Logger.getLogger(ThreadLocalMapDiUserSession.class);

  /**
   * Holder with double-checked creation and release; the volatile field lets the unlocked null
   * check see a fully assigned instance.
   */
  private static class Ref {
    volatile Object instance;
    final DiAdaptor adaptor;

    public Ref(DiAdaptor adaptor) {
      this.adaptor = adaptor;
    }

    public Object getInstance(DiSession session) throws DiTransientException {
      if (instance == null) {
        synchronized (this) {
          if (instance == null)
            instance = adaptor.newInstance(session);
        }
      }

      return instance;
    }

    public void release() {
      if (instance != null) {
        synchronized (this) {
          if (instance != null) {
            try {
              adaptor.release(instance);
            } catch (DiTransientException ex) {
              log.warn("Error releasing instance:" + instance, ex);
            }
            // Cleared even after a logged release failure, so a later getInstance builds a new
            // instance.
            instance = null;
          }
        }
      }
    }
  }

  private final List<Map<String, Ref>> allMaps = Collections.synchronizedList(new ArrayList<Map<String, Ref>>());

  private final ThreadLocal<Map<String, Ref>> threadLocal = new ThreadLocal<Map<String, Ref>>() {

    @Override
    protected Map<String, Ref> initialValue() {
      Map<String, Ref> map = new HashMap<String, Ref>();
      allMaps.add(map);
      return map;
    }

    @Override
    protected void finalize() throws Throwable {
      synchronized (allMaps) {
        for (Map<String, Ref> map : allMaps)
          for (Ref ref : map.values())
            ref.release();
      }

      super.finalize();
    }
  };

  @Override
  public Object get(String key, DiSession session, DiAdaptor adaptor) throws DiTransientException {
    Map<String, Ref> data = threadLocal.get();
    Ref ref = data.get(key);
    // The adaptor passed on the first call for a key is kept; later calls with another adaptor
    // reuse the existing holder.
    if (ref == null) {
      ref = new Ref(adaptor);
      data.put(key, ref);
    }
    return ref.getInstance(session);
  }

}
