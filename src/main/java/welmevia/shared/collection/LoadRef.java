package welmevia.shared.collection;

import java.io.Serializable;

/**
 * Loaded lazily and only once.
 */
public abstract class LoadRef<T> implements Ref<T>, Resetable, Serializable {
  private volatile T value;
  private volatile boolean loaded = false;

  /**
   * Get the value or load it if needed
   */
  @Override
  public T get() {
    // Double-checked lock. value is assigned before loaded is set, so a reader that sees loaded as
    // true also sees the value, unless a reset cleared it meanwhile; then the lock is taken.
    if (loaded) {
      T v = value;
      if (v != null) {
        return v;
      }
    }
    synchronized (this) {
      // check again inside lock
      if (!loaded) {
        // If load throws, loaded stays false and the next get calls load again.
        value = load();
        loaded = true;
      }
      return value;
    }
  }

  /**
   * Has the value been loaded.
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Clear the data so it will be re-read
   */
  @Override
  public synchronized void reset() {
    loaded = false;
    value = null;
  }

  /**
   * Method to load the data
   */
  public abstract T load();
}
