/*
 * An Os variant that reports neither Windows nor Mac, so every base-class default applies.
 */
package welmevia.downloader.os;

public class GenericOs extends Os {
  @Override
  public boolean isWindows() {
    return false;
  }

  @Override
  public boolean isMac() {
    return false;
  }
}
