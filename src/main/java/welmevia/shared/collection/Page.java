package welmevia.shared.collection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a page in a sequence of data. A page represents specific data that can be used repeatedly.
 */
public interface Page<T> {
  /**
   * Returns the count of all hits (not necessarily fetched)
   */
  int getHitCount();

  /**
   * Uses existing size of page to move to next (as precise as possible) page.
   * May return true and move to last page.
   */
  boolean moveNext() throws Exception;

  /**
   * returned list is immutable. Read as needed.
   * Never null
   */
  @NotNull
  List<T> getList();
}
