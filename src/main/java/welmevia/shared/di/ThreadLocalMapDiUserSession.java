package welmevia.shared.di;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Instances are cached per thread and per key, so each thread gets its own instance.
 */
public class ThreadLocalMapDiUserSession implements DiUserSession {

  private static final Logger log = Logger.getLogger(ThreadLocalMapDiUserSession.class);

  private static class Ref {
    volatile Object instance;
    final DiAdaptor adaptor;

    public Ref(DiAdaptor adaptor) {
      this.adaptor = adaptor;
    }

    /**
     * Double-checked creation, with volatile making the stored instance visible. If newInstance
     * throws, instance stays null and the next call retries.
     */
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
            // Cleared even when release failed, so a later getInstance creates a fresh instance.
            instance = null;
          }
        }
      }
    }
  }

  private final ThreadLocal<Map<String, Ref>> threadLocal = new ThreadLocal<Map<String, Ref>>() {

    @Override
    protected Map<String, Ref> initialValue() {
      return new HashMap<String, Ref>();
    }

    @Override
    protected void finalize() throws Throwable {
      for (Ref ref : get().values())
        ref.release();

      super.finalize();
    }
  };

  @Override
  public Object get(String key, DiSession session, DiAdaptor adaptor) throws DiTransientException {
    Map<String, Ref> data = threadLocal.get();
    Ref ref = data.get(key);
    if (ref == null) {
      // The adaptor given on first use of a key is kept. Later adaptors passed for that key are
      // ignored.
      ref = new Ref(adaptor);
      data.put(key, ref);
    }
    return ref.getInstance(session);
  }

}
