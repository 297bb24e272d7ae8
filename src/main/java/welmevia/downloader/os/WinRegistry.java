package welmevia.downloader.os;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes keys and string values to the Windows registry through the system's reg.exe. The hive is
 * given as its HKEY handle value, e.g. HKEY_CURRENT_USER (0x80000001). A failing reg.exe call is
 * thrown as an InvocationTargetException around the cause.
 */
public class WinRegistry {
  public static final int HKEY_CURRENT_USER = 0x80000001;
  public static final int HKEY_LOCAL_MACHINE = 0x80000002;

  private static String hive(int hkey) throws IllegalAccessException {
    if (hkey == HKEY_CURRENT_USER) return "HKCU";
    if (hkey == HKEY_LOCAL_MACHINE) return "HKLM";
    throw new IllegalAccessException("Unknown registry hive: " + hkey);
  }

  public static void createKey(int hkey, String key) throws IllegalAccessException, InvocationTargetException {
    reg(Arrays.asList("reg", "add", hive(hkey) + "\\" + key, "/f"));
  }

  /**
   * An empty valueName writes the key's default value.
   */
  public static void writeStringValue(int hkey, String key, String valueName, String value)
      throws IllegalAccessException, InvocationTargetException {
    List<String> cmd = new ArrayList<>(Arrays.asList("reg", "add", hive(hkey) + "\\" + key));
    if (valueName.isEmpty()) {
      cmd.add("/ve");
    } else {
      cmd.add("/v");
      cmd.add(valueName);
    }
    // Quotes inside the value are escaped for the Windows command line, which would strip them.
    String data = value.contains("\"") ? "\"" + value.replace("\"", "\\\"") + "\"" : value;
    cmd.addAll(Arrays.asList("/t", "REG_SZ", "/d", data, "/f"));
    reg(cmd);
  }

  private static void reg(List<String> cmd) throws InvocationTargetException {
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      int rc = p.waitFor();
      if (rc != 0) throw new IOException("reg.exe exit " + rc + ": " + out.trim());
    } catch (IOException e) {
      throw new InvocationTargetException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InvocationTargetException(e);
    }
  }
}
