/*
 * Mac-specific Os behaviour: it forwards system open-URI events to an OpenUriHandler and picks a
 * Mac-style application data directory.
 */
package welmevia.downloader.os;

import welmevia.downloader.util.Log;

import java.awt.Desktop;
import java.io.File;

import org.jetbrains.annotations.NotNull;

public class MacOs extends Os {
  @Override
  public boolean isWindows() {
    return false;
  }

  @Override
  public boolean isMac() {
    return true;
  }

  public void registerOpenUriHandler(OpenUriHandler handler) {
    Log.info("MacOS Registering URI Handler");
    // Only the last handler set on the shared Desktop receives events; each event's URI is turned
    // into a string before being handed on.
    Desktop.getDesktop().setOpenURIHandler(openURIEvent -> {
      String uri = openURIEvent.getURI().toString();
      handler.onOpenUri (uri);
    });
  }

  @Override
  @NotNull
  public File getApplicationDataBaseDir() {
    File homeDir = getHomeDir();
    // Resolves to homeDir/Library/Application Support. If it is not an existing directory, the
    // home directory itself is used.
    File macApplicationDataDir = new File(homeDir, "/Library/Application Support");
    if (macApplicationDataDir.exists() && macApplicationDataDir.isDirectory()) return macApplicationDataDir;
    return homeDir;
  }
}
