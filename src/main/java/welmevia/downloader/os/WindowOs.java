/*
 * Windows-specific Os behaviour. It takes the application data directory from the environment and
 * registers a custom URI scheme so that links open the bundled executable.
 */
package welmevia.downloader.os;

import welmevia.downloader.util.Log;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class WindowOs extends Os {
  @Override
  public boolean isWindows() {
    return true;
  }

  @Override
  public boolean isMac() {
    return false;
  }

  @Override
  @NotNull
  public File getApplicationDataBaseDir() {
    // Tries both spellings of the variable in this order. Only if neither is set does it fall back
    // to the home or temp directory.
    for (String key : new String[] {"AppData", "APPDATA"}) {
      String dataDir = System.getenv(key);
      if (dataDir != null) return new File(dataDir);
    }
    return super.getApplicationDataBaseDir();
  }

  /**
   * Locates the executable next to the bundled runtime and registers it for the user scope via
   * WinUriReg. Example: if java.home is C:\App\runtime, the path becomes C:\App\ plus exeName. If
   * java.home does not end in "runtime" or the file is missing, registration is skipped; a
   * registration failure is logged, not thrown.
   */
  public void registerOpenUriHandler(String exeName) {
    Log.info("Registering Windows URI handler");
    File exeFile = null;
    String runtimePath = System.getProperty("java.home");
    // the executable lives in the parent of the bundled "runtime" directory
    if (runtimePath != null && runtimePath.endsWith("runtime")) {
      runtimePath = runtimePath.substring(0, runtimePath.length() - "runtime".length());
      exeFile = new File(runtimePath + exeName).getAbsoluteFile();
    }

    if (exeFile != null && exeFile.exists()) {
      Log.info("Executable: " + exeFile.getAbsolutePath());
      try {
        WinUriReg.INSTANCE.registerHandler(WinUriReg.Scope.USER, "dfsdown", "DF Studio Download", exeFile);
      } catch (Exception e) {
        Log.warn("Unable to register Windows URI handler", e);
      }
    } else {
      Log.warn("Could not find path to executable (skipping URI registration)");
    }
  }
}
